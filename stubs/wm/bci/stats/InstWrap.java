/* Replacement of the profiler library's InstWrap. */
package wm.bci.stats;

public class InstWrap {
	/** The name of an enum constant. */
	public static String ename(Enum<?> constant) {
		return constant.name();
	}
}
