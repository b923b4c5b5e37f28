// Stand-in for the Linphone library: registration states in the library's order, as the listener maps ordinals to codes.
package org.linphone.core;

public enum RegistrationState {
    None, Progress, Ok, Cleared, Failed, Refreshing
}
