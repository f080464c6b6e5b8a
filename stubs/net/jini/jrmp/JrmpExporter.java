package net.jini.jrmp;

import java.rmi.Remote;
import java.rmi.server.ExportException;
import java.rmi.server.UnicastRemoteObject;

import net.jini.export.Exporter;

/**
 * Stand-in for Jini's JrmpExporter, which the Maven jsk-platform 2.2.3 jar lacks (2.2.2's takes
 * java.rmi.activation.ActivationID in its constructors). Reggie's configuration names it because
 * Jini's own BasicJeriExporter needs java.rmi.activation, gone in Java 17: exports through the
 * JDK's JRMP (UnicastRemoteObject) on the given port.
 */
public class JrmpExporter implements Exporter {
	private final int port;
	private Remote impl;

	public JrmpExporter() {
		this(0);
	}

	/**
	 * Takes only a port, whereas Jini's JrmpExporter also takes socket factories.
	 */
	public JrmpExporter(int port) {
		this.port = port;
	}

	public synchronized Remote export(Remote impl) throws ExportException {
		if (this.impl != null)
			throw new IllegalStateException("already exported");
		try {
			Remote proxy = UnicastRemoteObject.exportObject(impl, port);
			this.impl = impl;
			return proxy;
		} catch (ExportException e) {
			throw e;
		} catch (java.rmi.RemoteException e) {
			throw new ExportException("export failed", e);
		}
	}

	public synchronized boolean unexport(boolean force) {
		try {
			return UnicastRemoteObject.unexportObject(impl, force);
		} catch (java.rmi.NoSuchObjectException e) {
			return true;
		}
	}
}
