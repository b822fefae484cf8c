package com.wm.ps.test.messages;

/**
 Messages of the test framework; those with arguments are MessageFormat patterns.
 */
public class TestSuiteMessages {
	public static final String invalidRequestMethod = "Invalid request method: the service method must be invoke, post or get.";

	/** {0}: the expected exception class */
	public static final String expectedExceptionNotThrown = "Expected exception {0} was not thrown.";

	/** {0}: the expected exception message */
	public static final String expectedMessageExceptionNotThrown = "Expected exception with message ''{0}'' was not thrown.";

	public static final String expectedGeneralExceptionNotThrown = "Expected exception was not thrown.";

	/** {0}: host, {1}: port, {2}: user */
	public static final String missingOrInvalidServerInfo = "No connection to the Integration Server at {0}:{1,number,#} as user {2}.";
}
