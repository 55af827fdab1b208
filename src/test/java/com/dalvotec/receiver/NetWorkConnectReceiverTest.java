/*
 * Feeds NetWorkConnectReceiver three connectivity broadcasts under Robolectric and records the
 * integers its callback reports. This fixes how network info maps to a state in a single run.
 */
package com.dalvotec.receiver;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

/** Connectivity broadcasts become 1, 0 or nothing. */
@RunWith(RobolectricTestRunner.class)
public class NetWorkConnectReceiverTest {

	@Test
	public void connectedGivesOneOtherStatesZeroAndNoInfoNothing() {
		final List<Integer> states = new ArrayList<Integer>();
		// The receiver's callback is the list's add method, so the list holds every reported state
		// in the order it was reported.
		final NetWorkConnectReceiver receiver = new NetWorkConnectReceiver(states::add);
		receiver.onReceive(RuntimeEnvironment.getApplication(), broadcast(NetworkInfo.DetailedState.CONNECTED, true));
		receiver.onReceive(RuntimeEnvironment.getApplication(), broadcast(NetworkInfo.DetailedState.DISCONNECTED, false));
		// This intent carries no network info extra, and the receiver must report nothing for it,
		// which leaves exactly two entries.
		receiver.onReceive(RuntimeEnvironment.getApplication(), new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		assertEquals(Arrays.asList(1, 0), states);
	}

	/**
	 * Builds a Wi-Fi connectivity intent whose last argument is the connected flag; callers pass
	 * it to match the detailed state so the two never contradict.
	 */
	private static Intent broadcast(final NetworkInfo.DetailedState state, final boolean connected) {
		return new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NETWORK_INFO,
				ShadowNetworkInfo.newInstance(state, ConnectivityManager.TYPE_WIFI, 0, true, connected));
	}
}
