/*
 * Lists three registration states: unregistered, in the registration scheme, and registered.
 */
package com.weltetia.ysandroid.registration;

public enum DeviceRegistration {
	UNREGISTERED, IN_REGISTRATION_SCHEME, REGISTERED
}
