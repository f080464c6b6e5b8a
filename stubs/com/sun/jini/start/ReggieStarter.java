package com.sun.jini.start;

import java.lang.reflect.Constructor;

/**
 * Stand-in for Apache River's ServiceStarter with a NonActivatableServiceDescriptor for reggie:
 * those need java.rmi.activation, which Java 17 no longer has. Creates reggie's real
 * TransientRegistrarImpl with the given configuration arguments (file, then overrides) and keeps
 * the process running until it is killed.
 */
public class ReggieStarter {
	public static void main(String[] args) throws Exception {
		Constructor<?> c = Class.forName("com.sun.jini.reggie.TransientRegistrarImpl")
			.getDeclaredConstructor(String[].class, LifeCycle.class);
		c.setAccessible(true);
		c.newInstance(args, null);
		System.out.println("Lookup service started");
		Thread.sleep(Long.MAX_VALUE);
	}
}
