// Stand-in for the Facebook Android SDK 4.x's ShareContent: the base of what a share dialog
// shares. Each kind describes itself in toString, which the stand-in dialog logs.
package com.facebook.share.model;

public abstract class ShareContent {
}
