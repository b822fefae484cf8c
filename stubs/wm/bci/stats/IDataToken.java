/* Replacement of the profiler library's IDataToken: the pipeline keys it names. */
package wm.bci.stats;

public enum IDataToken {
	__wmTestUUID, testSuiteId, testCases
}
