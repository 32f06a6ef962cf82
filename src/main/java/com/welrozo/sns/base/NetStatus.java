/*
 * Enum with one constant, NET_STATUS, and no other members.
 */
package com.welrozo.sns.base;

public enum NetStatus{
	NET_STATUS;
}
