// Stand-in for the Facebook SDK's FacebookException: plain, local; not the real library.
package com.facebook;

public class FacebookException extends RuntimeException {
}
