// Stand-in for the Leonids particle library's ParticleModifier: changes a particle (here a view) at a
// moment of its life.
package com.plattysoft.leonids.modifiers;

import android.view.View;

public interface ParticleModifier {
	void apply(View particle, long milliseconds);
}
