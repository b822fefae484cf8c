package com.wm.ps.test;

import com.meterware.httpunit.WebResponse;
import com.wm.app.b2b.client.ServiceException;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;

import junit.framework.TestCase;

/**
 Checks the result of a test against what its setup expects.
 */
public class ResultsValidator {
	private final IData expected;
	private final String expectedExceptionClassname;
	private final String expectedExceptionMessage;
	/**
	 * This must be set before assertValid, which names the test in its failure messages.
	 */
	private TestCase test;

	public ResultsValidator(IData expected, String expectedExceptionClassname, String expectedExceptionMessage) {
		this.expected = expected;
		this.expectedExceptionClassname = expectedExceptionClassname;
		this.expectedExceptionMessage = expectedExceptionMessage;
	}

	public void setTest(TestCase test) {
		this.test = test;
	}

	/**
	 Every expected entry must be in the output with an equal value.
	 */
	public void assertValid(IData output) {
		assertRecord(test.getName() + ": ", expected, output);
	}

	/**
	 The body of the response is read as a pipeline and checked as an output.
	 */
	public void assertValid(WebResponse response) throws Exception {
		assertValid(WmTestSuiteUtils.readPipeline(WmTestSuiteUtils.parse(response.getInputStream()), true));
	}

	/**
	 The exception must be of the expected class, or a ServiceException of that
	 error type, and its message must contain the expected message.
	 */
	public void assertValid(Exception e) {
		// A null expected class or message skips that check, so an expected element without either
		// accepts any exception.
		if (expectedExceptionClassname != null && !expectedExceptionClassname.equals(e.getClass().getName())
				&& !(e instanceof ServiceException && expectedExceptionClassname.equals(((ServiceException) e).getErrorType()))) {
			TestCase.fail(test.getName() + ": expected exception " + expectedExceptionClassname + " but was " + e);
		}
		// An exception without a message fails whenever a message is expected.
		if (expectedExceptionMessage != null && (e.getMessage() == null || !e.getMessage().contains(expectedExceptionMessage))) {
			TestCase.fail(test.getName() + ": expected exception message '" + expectedExceptionMessage + "' but was " + e);
		}
	}

	private static void assertRecord(String path, IData expected, IData actual) {
		// With no expected pipeline, every output passes.
		if (expected == null) {
			return;
		}
		IDataCursor cursor = expected.getCursor();
		while (cursor.next()) {
			// A missing output or key compares as null. Keys of the output that are not expected
			// are never checked.
			Object actualValue = actual == null ? null : IDataUtil.get(actual.getCursor(), cursor.getKey());
			assertValue(path + cursor.getKey(), cursor.getValue(), actualValue);
		}
	}

	private static void assertValue(String key, Object expected, Object actual) {
		// Records and arrays are compared entry by entry, and the path grows like out/items[2]/id
		// for the failure message.
		if (expected instanceof IData && actual instanceof IData) {
			assertRecord(key + "/", (IData) expected, (IData) actual);
		} else if (expected instanceof Object[] && actual instanceof Object[]) {
			Object[] expectedItems = (Object[]) expected;
			Object[] actualItems = (Object[]) actual;
			// Arrays must match in length exactly, unlike records, where extra keys pass.
			TestCase.assertEquals(key + " length", expectedItems.length, actualItems.length);
			for (int i = 0; i < expectedItems.length; i++) {
				assertValue(key + "[" + i + "]", expectedItems[i], actualItems[i]);
			}
		} else {
			// Mixed kinds, such as a record against a String, fall through to equals and fail.
			TestCase.assertEquals(key, expected, actual);
		}
	}
}
