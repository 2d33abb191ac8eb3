// Stand-in for the SupersonicAds SDK's SSAPublisher: only named as a field type by the first commit.
package com.supersonicads.sdk;

public interface SSAPublisher {
}
