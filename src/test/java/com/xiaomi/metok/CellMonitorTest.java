/*
 * Robolectric tests that change the shadow telephony manager and check what the cell monitor
 * reports for each SIM slot. Helper factories build a ready LTE radio on operator 46000, GSM cell
 * locations, LTE cell-info entries and service states. idle() drains the worker looper so queued
 * updates run before the assertions. Each test starts the monitors through WifiMonitorTest and
 * adds a listener that writes "slot:cid" into heard. It then changes radio state, idles, and
 * checks heard and the monitor's getters. TestDevice.reset() runs after every test.
 */
package com.xiaomi.metok;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.telephony.CellInfo;
import android.telephony.CellSignalStrength;
import android.telephony.ServiceState;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;


import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.CellIdentityLteBuilder;
import org.robolectric.shadows.CellInfoLteBuilder;
import org.robolectric.shadows.CellSignalStrengthLteBuilder;
import org.robolectric.shadows.ShadowSubscriptionManager.SubscriptionInfoBuilder;
import org.robolectric.shadows.ShadowTelephonyManager;
import org.robolectric.shadows.SignalStrengthBuilder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CellMonitorTest {
	/**
	 * A synchronized list, so the listener and the test thread can share it. Entries look like
	 * "0:1001", or "0:null" for a null cell.
	 */
	final List<String> heard = Collections.synchronizedList(new ArrayList<String>());

	@After
	public void tearDown() throws Exception {
		TestDevice.reset();
	}

	/**
	 * The same shadow serves every slot's calls, but the SIM-ready state is set only for the given
	 * slot. Operator "46000" matches the 460 and 0 in the first test's expected cell string, where
	 * MNC "00" reads as 0.
	 */
	static ShadowTelephonyManager radio(TelephonyManager tm, int slot) {
		ShadowTelephonyManager s = shadowOf(tm);
		s.setNetworkOperator("46000");
		s.setNetworkType(TelephonyManager.NETWORK_TYPE_LTE);
		s.setSimState(slot, TelephonyManager.SIM_STATE_READY);
		return s;
	}

	static GsmCellLocation cell(int lac, int cid) {
		GsmCellLocation loc = new GsmCellLocation();
		loc.setLacAndCid(lac, cid);
		return loc;
	}

	/**
	 * Only the registered flag and the CI vary. MCC 460, MNC 00 and TAC 4100 are fixed, so the
	 * entries differ only in whether they are registered and in their cid.
	 */
	static CellInfo lte(boolean registered, int ci) {
		return CellInfoLteBuilder.newBuilder().setRegistered(registered).setCellIdentity(
				CellIdentityLteBuilder.newBuilder().setMcc("460").setMnc("00").setTac(4100).setCi(ci).build()).build();
	}

	static ServiceState service(int state) {
		ServiceState ss = new ServiceState();
		ss.setState(state);
		return ss;
	}

	/**
	 * Listener callbacks and state changes are checked only after this, so every test idles before
	 * it asserts.
	 */
	static void idle() {
		shadowOf(WifiMonitorTest.worker()).idle();
	}

	@Test
	public void slotChangesGiveCellsAndReachSlotCallbacks() throws Exception {
		ShadowTelephonyManager tm = radio(WifiMonitorTest.app().getSystemService(TelephonyManager.class), 0);
		WifiMonitorTest.startMonitors();
		CellMonitor cm = CellMonitor.getInstance();
		// Added before any location is set, so heard holds only changes made after this point.
		cm.addListener((slot, cell) -> heard.add(slot + ":" + (cell == null ? null : cell.cid)));
		idle();

		tm.setSignalStrength(SignalStrengthBuilder.newBuilder().setCellSignalStrengths(Arrays.<CellSignalStrength>asList(
				CellSignalStrengthLteBuilder.newBuilder().setRsrp(-95).build())).build());
		// The first location gives "0:1001". The same location set again is still heard, which
		// gives the second "0:1001"; 1002 then follows.
		tm.setCellLocation(cell(4096, 1001));
		idle();
		tm.setCellLocation(cell(4096, 1001));
		tm.setCellLocation(cell(4096, 1002));
		idle();
		assertEquals("[0:1001, 0:1001, 0:1002]", heard.toString());
		// The current cell is the latest one set, 1002. The -95 comes from the LTE RSRP set just
		// above. getLastCell then gives the cell before it, 1001.
		assertEquals("LTE-460-0-4096-1002 : -95", cm.getCellInfo(0).toString());
		assertEquals(1001, cm.getLastCell(0).cid);
		assertEquals(1, cm.getActiveSimCount());
		assertFalse(cm.isCdmaPhone(0));

		// In service again: the slot's cell becomes the registered one the radio lists.
		tm.setAllCellInfo(Arrays.<CellInfo>asList(lte(false, 1001), lte(true, 3001)));
		tm.setServiceState(service(ServiceState.STATE_IN_SERVICE));
		idle();
		assertEquals(3001, cm.getCellInfo(0).cid);
		assertEquals(2, cm.getAllCells(0).size());
		// Going out of service marks the slot's SIM as not ready.
		tm.setServiceState(service(ServiceState.STATE_OUT_OF_SERVICE));
		idle();
		assertFalse(cm.slotStates.get(0).simReady);

		// No idle follows, so the test expects isCdmaPhone to read the phone type when it is
		// called.
		tm.setPhoneType(TelephonyManager.PHONE_TYPE_CDMA);
		assertTrue(cm.isCdmaPhone(0));
	}

	@Test
	public void simBecomingReadyGetsItsSlotState() throws Exception {
		TelephonyManager main = WifiMonitorTest.app().getSystemService(TelephonyManager.class);
		radio(main, 0).setPhoneCount(2);
		// Slot 1 gets its own TelephonyManager for subscription id 2, which the shadow
		// subscription list maps to slot index 1.
		TelephonyManager second = new TelephonyManager(WifiMonitorTest.app(), 2);
		shadowOf(WifiMonitorTest.app().getSystemService(SubscriptionManager.class)).setActiveSubscriptionInfos(
				SubscriptionInfoBuilder.newBuilder().setId(2).setSimSlotIndex(1).buildSubscriptionInfo());
		shadowOf(main).setTelephonyManagerForSubscriptionId(2, second);
		WifiMonitorTest.startMonitors();
		CellMonitor cm = CellMonitor.getInstance();
		// Before its SIM is reported ready, slot 1 has no state and only slot 0 is counted.
		assertNull(cm.slotStates.get(1));
		assertEquals(1, cm.getActiveSimCount());

		ShadowTelephonyManager tm2 = radio(second, 1);
		// The broadcast carries the state under "ss" and the slot under "slot". It is delivered
		// through WifiMonitorTest, with no idle needed before the checks.
		WifiMonitorTest.deliver(new Intent("android.intent.action.SIM_STATE_CHANGED").putExtra("ss", "READY")
				.putExtra("slot", 1));
		assertTrue(cm.slotStates.get(1).simReady);
		assertEquals(2, cm.getActiveSimCount());
		// Added after slot 1 is ready, so heard shows only the location change that follows.
		cm.addListener((slot, cell) -> heard.add(slot + ":" + (cell == null ? null : cell.cid)));
		tm2.setCellLocation(cell(8192, 2001));
		idle();
		assertEquals("[1:2001]", heard.toString());
		assertEquals(2001, cm.getCellInfo(1).cid);
		// Slot 0 never had a location set, so it has no cell.
		assertNull(cm.getCellInfo(0));
	}
}
