/*
 * The constructor reads the service element and the input and expected children of one test
 * element once, into fields that are afterwards only read. Any absent element or attribute leaves
 * its field null, because attribute returns null for a null element. getValidator builds a new
 * ResultsValidator from the expected part on each call.
 */
package com.wm.ps.test.model;

import com.wm.data.IData;
import com.wm.ps.test.ResultsValidator;
import com.wm.ps.test.WmTestSuiteUtils;

import java.io.File;

import org.w3c.dom.Element;

/**
 The service a test calls, its input and the result it expects.
 */
public class ServiceData {
	private String serviceFolder;
	private String serviceName;
	private String requestMethod;
	private String requestContentType;
	private String inputFilename;
	private IData inputIData;
	private String expectedType;
	private String expectedExceptionClassname;
	private String expectedExceptionMessage;
	private IData expectedIData;

	ServiceData(Element test, File directory) {
		Element service = WmTestSuiteUtils.child(test, "service");
		serviceFolder = WmTestSuiteUtils.attribute(service, "folder");
		serviceName = WmTestSuiteUtils.attribute(service, "name");
		requestMethod = WmTestSuiteUtils.attribute(service, "method");
		requestContentType = WmTestSuiteUtils.attribute(service, "contentType");
		inputFilename = WmTestSuiteUtils.attribute(service, "inputFile");
		if (inputFilename != null) {
			// Resolved against the setup file's folder, e.g. inputFile data/in.xml in folder
			// /suites becomes /suites/data/in.xml.
			inputFilename = new File(directory, inputFilename).getPath();
		}
		Element input = WmTestSuiteUtils.child(test, "input");
		// Only child elements become entries here; the input element's own attributes are not
		// read.
		inputIData = input == null ? null : WmTestSuiteUtils.readPipeline(input, false);
		Element expected = WmTestSuiteUtils.child(test, "expected");
		expectedType = WmTestSuiteUtils.attribute(expected, "type");
		expectedExceptionClassname = WmTestSuiteUtils.attribute(expected, "class");
		expectedExceptionMessage = WmTestSuiteUtils.attribute(expected, "message");
		// The type, class and message attributes are not read into this pipeline, so they never
		// appear as expected entries.
		expectedIData = expected == null ? null : WmTestSuiteUtils.readPipeline(expected, false);
	}

	public String getServiceFolder() {
		return serviceFolder;
	}

	public String getServiceName() {
		return serviceName;
	}

	public String getRequestMethod() {
		return requestMethod;
	}

	public String getRequestContentType() {
		return requestContentType;
	}

	public String getInputFilename() {
		return inputFilename;
	}

	public IData getInputIData() {
		return inputIData;
	}

	public String getExpectedType() {
		return expectedType;
	}

	public String getExpectedExceptionClassname() {
		return expectedExceptionClassname;
	}

	public String getExpectedExceptionMessage() {
		return expectedExceptionMessage;
	}

	public ResultsValidator getValidator() {
		return new ResultsValidator(expectedIData, expectedExceptionClassname, expectedExceptionMessage);
	}
}
