/*
 * Checks ResultsValidator against pipelines parsed from small XML strings: an expected output must
 * be found in the actual one, and an expected exception must match by class or error type and by
 * message. Each failing case is caught through failure, and its message must name the path, length
 * or value that differed.
 */
package com.wm.ps.test;

import static org.junit.Assert.assertTrue;

import com.wm.app.b2b.client.ServiceException;
import com.wm.data.IData;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import junit.framework.AssertionFailedError;
import junit.framework.TestCase;

import org.junit.Test;

public class ResultsValidatorTest {
	/**
	 * Parses the XML through WmTestSuiteUtils and wraps any checked exception in
	 * IllegalStateException, so the helper can be called inside the lambdas below.
	 */
	private static IData pipeline(String xml) {
		try {
			return WmTestSuiteUtils.readPipeline(WmTestSuiteUtils.parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8))), true);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private static ResultsValidator validator(IData expected, String exceptionClass, String message) {
		ResultsValidator validator = new ResultsValidator(expected, exceptionClass, message);
		// assertValid reports through this anonymous TestCase named check, and failure() below
		// expects its failures as junit.framework.AssertionFailedError.
		validator.setTest(new TestCase("check") {});
		return validator;
	}

	/**
	 * Runs the check and returns the assertion message, or null when the check passes.
	 */
	private static String failure(Runnable check) {
		try {
			check.run();
		} catch (AssertionFailedError e) {
			return e.getMessage();
		}
		return null;
	}

	@Test
	public void outputMustHoldEveryExpectedValue() {
		IData expected = pipeline("<p><record name='order'><value name='id'>1</value>"
				+ "<array name='lines'><record><value name='sku'>a</value></record></array></record>"
				+ "<array name='tags'><value>x</value><value>y</value></array></p>");
		ResultsValidator validator = validator(expected, null, null);
		// The actual pipeline has an extra attribute, lists tags before order, and lists lines
		// before id inside order, yet it must pass: key order and extra data do not count.
		validator.assertValid(pipeline("<p extra='1'><array name='tags'><value>x</value><value>y</value></array>"
				+ "<record name='order'><array name='lines'><record><value name='sku'>a</value></record></array><value name='id'>1</value></record></p>"));
		String nested = failure(() -> validator.assertValid(pipeline("<p><record name='order'><value name='id'>2</value></record></p>")));
		// id 2 against the expected 1 must be reported under the slash-joined path order/id.
		assertTrue(nested, nested.contains("order/id"));
		String arrayItem = failure(() -> validator.assertValid(pipeline("<p><record name='order'><value name='id'>1</value>"
				+ "<array name='lines'><record><value name='sku'>b</value></record></array></record></p>")));
		// An array item is reported with its index in brackets, here order/lines[0]/sku, where sku
		// b differs from the expected a.
		assertTrue(arrayItem, arrayItem.contains("order/lines[0]/sku"));
		String arrayLength = failure(() -> validator.assertValid(pipeline("<p><record name='order'><value name='id'>1</value>"
				+ "<array name='lines'><record><value name='sku'>a</value></record></array></record><array name='tags'><value>x</value></array></p>")));
		// tags holds one value where two are expected, so the message must speak of the length
		// rather than of a value.
		assertTrue(arrayLength, arrayLength.contains("tags length"));
		// A null output must fail and name the expected top-level key order.
		String missing = failure(() -> validator.assertValid((IData) null));
		assertTrue(missing, missing.contains("order"));
	}

	@Test
	public void exceptionMustMatchClassOrErrorTypeAndMessage() {
		ResultsValidator validator = validator(null, "com.example.OrderException", "closed");
		// The expected message closed is only part of order 7 is closed, so a message that
		// contains it must pass when the error type matches.
		validator.assertValid(new ServiceException("order 7 is closed", "com.example.OrderException"));
		String otherType = failure(() -> validator.assertValid(new ServiceException("order 7 is closed", "com.example.Other")));
		assertTrue(otherType, otherType.contains("com.example.OrderException"));
		String otherMessage = failure(() -> validator.assertValid(new ServiceException("order 7 is open", "com.example.OrderException")));
		assertTrue(otherMessage, otherMessage.contains("'closed'"));
		// A plain exception with no message passes when its class name is given and no message is
		// expected.
		validator(null, "java.lang.IllegalStateException", null).assertValid(new IllegalStateException());
	}
}
