package com.wm.ps.test.model;

import java.util.ArrayList;

/**
 The mocks of a test.
 */
public class MockArrayList extends ArrayList<MockData> {
	/**
	 * This is needed because ArrayList is Serializable; the list adds no behaviour.
	 */
	private static final long serialVersionUID = 1L;
}
