// Stand-in for the Linphone library: a type the listener only passes on.
package org.linphone.core;

public class AuthInfo {
}
