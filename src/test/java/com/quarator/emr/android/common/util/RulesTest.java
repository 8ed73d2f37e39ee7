/*
 * Plain JUnit tests, with no Android runtime, of Check's input rules, Utils' date parsing,
 * formatting and chart labels, and RecordComparator's order.
 */
package com.quarator.emr.android.common.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

import com.quarator.emr.android.common.dao.entity.RecordEntity;
import com.quarator.emr.android.common.entity.Record;
import com.quarator.emr.android.common.util.comparator.RecordComparator;

/** Check's input rules, the date conversions the screens use, and the record order. */
public class RulesTest {

	@Test
	public void cellphonePasswordAndEmailRules() {
		// Accepted: 11 digits starting "13". Rejected: the prefix "12", 10 digits, or a letter.
		assertTrue(Check.checkCellphoneNo("13812345678"));
		assertFalse(Check.checkCellphoneNo("12812345678"));
		assertFalse(Check.checkCellphoneNo("1381234567"));
		assertFalse(Check.checkCellphoneNo("1381234567a"));
		// Six characters pass, while five, thirteen, or any space fail.
		assertTrue(Check.checkPassword("abc123"));
		assertFalse(Check.checkPassword("abc12"));
		assertFalse(Check.checkPassword("abc123456789x"));
		assertFalse(Check.checkPassword("abc 123"));
		// An address needs an @ and a dot after it.
		assertTrue(Check.checkEmail("doctor@hospital.cn"));
		assertFalse(Check.checkEmail("doctor@hospital"));
		assertFalse(Check.checkEmail("doctor.hospital.cn"));
	}

	@Test
	public void datesConvertBothWaysAndBadInputIsEmpty() {
		long day = Utils.ConvertDatetimeLong("2014-03-09", "yyyy-MM-dd");
		assertEquals("2014-03-09", Utils.ConvertDateToString(day, "yyyy-MM-dd"));
		// A date parsed from a day string is midnight of that day.
		assertEquals("2014-03-09 00:00", Utils.ConvertDateToString(Utils.ConvertDatetime("2014-03-09", "yyyy-MM-dd"), "yyyy-MM-dd HH:mm"));
		// A string in another format gives null, and null input gives 0 or "".
		assertNull(Utils.ConvertDatetime("09.03.2014", "yyyy-MM-dd"));
		assertEquals(0, Utils.ConvertDatetimeLong(null, "yyyy-MM-dd"));
		assertEquals("", Utils.ConvertDateToString((java.util.Date) null, "yyyy-MM-dd"));
		// str2long drops the fraction, so "1.5" gives 1.
		assertEquals(1, Utils.str2long("1.5"));
		assertEquals(12, Utils.str2long("12"));
	}

	@Test
	public void chartLabelsEndOnTheGivenDay() {
		long end = Utils.ConvertDatetimeLong("2014-03-02", "yyyy-MM-dd");
		// The seven labels end on the given day and cross the month boundary, since February 2014
		// has 28 days.
		assertArrayEquals(new String[] { "02/24", "02/25", "02/26", "02/27", "02/28", "03/01", "03/02" },
				Utils.getWeekDays(end));
		String[] month = Utils.getMonthDays(end);
		// A 31-day window ending on 03/02 starts on 01/31.
		assertEquals(31, month.length);
		assertEquals("01/31", month[0]);
	}

	private static RecordEntity record(String title, long time) {
		Record r = new Record();
		r.setTitle(title);
		r.setCreateTime(time);
		RecordEntity e = new RecordEntity();
		e.setRecord(r);
		return e;
	}

	@Test
	public void pastHistoryFirstThenNewestVisit() {
		List<RecordEntity> list = new ArrayList<RecordEntity>();
		list.add(record("复诊", 2000));
		list.add(record("初诊", 1000));
		list.add(record("既往史", 500));
		list.add(record("复诊", 3000));
		// Past history comes first despite its oldest time, and the rest run newest first: 3000,
		// 2000, 1000.
		Collections.sort(list, new RecordComparator());
		assertEquals("既往史", list.get(0).getRecord().getTitle());
		assertEquals(3000, list.get(1).getRecord().getCreateTime());
		assertEquals(2000, list.get(2).getRecord().getCreateTime());
		assertEquals(1000, list.get(3).getRecord().getCreateTime());
	}
}
