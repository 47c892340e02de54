// Stand-in for the Facebook SDK: error type of FacebookCallback.
package com.facebook;

public class FacebookException extends RuntimeException {
}
