/* Replacement of the Integration Server client library's Values: the IData implementation, keys in insertion order. */
package com.wm.util;

import com.wm.data.IData;
import com.wm.data.IDataCursor;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Values implements IData, Serializable {
	private static final long serialVersionUID = 1L;

	private final List<Object[]> entries = new ArrayList<Object[]>();

	@Override
	public IDataCursor getCursor() {
		return new IDataCursor() {
			private int position = -1;

			public boolean next() {
				return ++position < entries.size();
			}

			public boolean first(String key) {
				for (position = 0; position < entries.size(); position++) {
					if (key.equals(entries.get(position)[0])) {
						return true;
					}
				}
				return false;
			}

			public String getKey() {
				return (String) entries.get(position)[0];
			}

			public Object getValue() {
				return entries.get(position)[1];
			}

			public void setValue(Object value) {
				entries.get(position)[1] = value;
			}

			public void insertAfter(String key, Object value) {
				position = Math.min(position, entries.size() - 1) + 1;
				entries.add(position, new Object[] {key, value});
			}

			public boolean delete() {
				entries.remove(position--);
				return true;
			}

			public void destroy() {}
		};
	}

	@Override
	public String toString() {
		StringBuilder text = new StringBuilder("{");
		for (Object[] entry : entries) {
			text.append(text.length() > 1 ? ", " : "").append(entry[0]).append('=')
				.append(entry[1] instanceof Object[] ? Arrays.deepToString((Object[]) entry[1]) : entry[1]);
		}
		return text.append('}').toString();
	}
}
