// Stand-in for the Bellemex AdSpace SDK's ExceptionTypes: the stand-in's ad never fails, so no type is ever reported.
package com.bellemex.exception;

public enum ExceptionTypes {
}
