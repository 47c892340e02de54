// Stand-in for the Facebook SDK: response of a GraphRequest (nothing in it is read).
package com.facebook;

public class GraphResponse {
}
