/*
 * Holds one of four mock behaviours, chosen by the constructor and fixed in type. On
 * serialization, writeObject packs the factory into serializedFactory, and readObject rebuilds it
 * through a loader that can define the pushed classFiles, so the two hooks must stay symmetric.
 */
package com.wm.ps.serviceMock;

import com.wm.data.IData;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.Serializable;
import java.util.HashMap;

/**
 The behaviour of a mocked service: 1 returns a pipeline, 2 runs another service
 with parameters, 3 throws an exception, 4 asks a MockDataFactory. A factory
 whose classes are pushed travels with their class files, so that a server
 without them on its class path can still load it.
 */
public class MockObject implements Serializable {
	private static final long serialVersionUID = 1L;

	private final int type;
	private IData data;
	private String serviceName;
	private Exception exception;
	/**
	 * Transient, so default serialization skips it; serializedFactory carries it instead.
	 */
	private transient MockDataFactory mockDataFactory;
	private byte[] serializedFactory;
	/**
	 * Maps binary class names to class file bytes; null when nothing was pushed, and readObject
	 * then uses the context class loader alone.
	 */
	private HashMap<String, byte[]> classFiles;

	public MockObject(IData data) {
		this.type = 1;
		this.data = data;
	}

	public MockObject(String serviceName) {
		this(serviceName, null);
	}

	public MockObject(String serviceName, IData parameters) {
		this.type = 2;
		this.serviceName = serviceName;
		this.data = parameters;
	}

	public MockObject(Exception exception) {
		this.type = 3;
		this.exception = exception;
	}

	public MockObject(MockDataFactory mockDataFactory, boolean pushRequiredClasses) throws IOException {
		// True becomes an empty array, so only the factory's own class is pushed; false becomes
		// null and nothing is pushed.
		this(mockDataFactory, pushRequiredClasses ? new Class<?>[0] : null);
	}

	public MockObject(MockDataFactory mockDataFactory, Class<?>[] extraClasses) throws IOException {
		this.type = 4;
		this.mockDataFactory = mockDataFactory;
		if (extraClasses != null) {
			classFiles = new HashMap<String, byte[]>();
			// The factory's class goes in first, then each extra class; a repeated name replaces
			// the earlier bytes.
			addClassFile(mockDataFactory.getClass());
			for (Class<?> extraClass : extraClasses) {
				addClassFile(extraClass);
			}
		}
	}

	private void addClassFile(Class<?> cls) throws IOException {
		// The resource name is the binary name with dots turned into slashes, e.g. a.b.C is read
		// as a/b/C.class from the loader that defined the class.
		try (InputStream in = cls.getClassLoader().getResourceAsStream(cls.getName().replace('.', '/') + ".class")) {
			classFiles.put(cls.getName(), in.readAllBytes());
		}
	}

	public int getType() {
		return type;
	}

	public IData getIData() {
		return data;
	}

	public void setIData(IData data) {
		this.data = data;
	}

	public String getServiceName() {
		return serviceName;
	}

	public Exception getException() {
		return exception;
	}

	public MockDataFactory getMockDataFactory() {
		return mockDataFactory;
	}

	private void writeObject(ObjectOutputStream out) throws IOException {
		if (mockDataFactory != null) {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			try (ObjectOutputStream factoryOut = new ObjectOutputStream(bytes)) {
				factoryOut.writeObject(mockDataFactory);
			}
			// Set before defaultWriteObject so these bytes are among the default fields written
			// next.
			serializedFactory = bytes.toByteArray();
		}
		out.defaultWriteObject();
	}

	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		// Restores classFiles and serializedFactory first, since the loader below needs both.
		in.defaultReadObject();
		if (serializedFactory == null) {
			return;
		}
		ClassLoader contextLoader = Thread.currentThread().getContextClassLoader();
		// the pushed class files are defined only where the context class loader lacks them
		final ClassLoader loader = classFiles == null ? contextLoader : new ClassLoader(contextLoader) {
			@Override
			protected Class<?> findClass(String name) throws ClassNotFoundException {
				byte[] classFile = classFiles.get(name);
				if (classFile == null) {
					throw new ClassNotFoundException(name);
				}
				return defineClass(name, classFile, 0, classFile.length);
			}
		};
		try (ObjectInputStream factoryIn = new ObjectInputStream(new ByteArrayInputStream(serializedFactory)) {
			@Override
			protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
				// Resolving against the chosen loader lets the factory's classes come from the
				// pushed bytes; false leaves static initialisation until first use.
				return Class.forName(desc.getName(), false, loader);
			}
		}) {
			mockDataFactory = (MockDataFactory) factoryIn.readObject();
		}
	}
}
