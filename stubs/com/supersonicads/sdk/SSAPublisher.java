// Stand-in for the SupersonicAds SDK's SSAPublisher: only named as a field type by the app.
package com.supersonicads.sdk;

public interface SSAPublisher {
}
