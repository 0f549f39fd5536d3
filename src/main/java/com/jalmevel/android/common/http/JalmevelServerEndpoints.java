/*
 * Empty class with no members, so it defines no endpoints.
 */
package com.jalmevel.android.common.http;

public class JalmevelServerEndpoints {

}
