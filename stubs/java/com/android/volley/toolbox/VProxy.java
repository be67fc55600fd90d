/*
 * Stand-in for the maker's fork of Volley: VProxy is only used as a field type in ApiContext;
 * none of its members are called.
 */
package com.android.volley.toolbox;

public class VProxy {
}
