/*
 * An empty public class in the libs package with no members.
 */
package com.selverel.hairstyles.common.libs;

public class Logx {}
