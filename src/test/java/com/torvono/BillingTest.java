/*
 * Robolectric tests of the game activity's billing path. A BillingServiceStandIn registered for
 * the Play component is what bindService connects to; the activity's static billing entry points
 * are driven, and the calls that reach the native side are read back through NativeEngine. The key
 * is a real RSA public key whose private key is discarded, so no signature can ever verify. That
 * lets the tests check that unsigned data never counts as owned or bought.
 */
package com.torvono;

import static nativeengine.NativeEngine.await;
import static nativeengine.NativeEngine.callsOf;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.android.vending.billing.BillingServiceStandIn;

import nativeengine.NativeEngine;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.security.KeyPairGenerator;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BillingTest
{
	/**
	 * A Base64 signature that was not made with the test key, so verifyPurchase rejects every
	 * purchase carrying it.
	 */
	static final String UNSIGNED = "bm90IHNpZ25lZCBieSBQbGF5";

	public static class PaidGame extends TorvoNoEngineActivity
	{
		public PaidGame() throws Exception
		{
			m_bUsingGooglePlayBilling = true;
			// a well-formed public key whose private key is thrown away: nothing can be signed for it
			m_sBillingBase64EncodedPublicKey = Base64.getEncoder().encodeToString(KeyPairGenerator.getInstance("RSA").generateKeyPair().getPublic().getEncoded());
		}
	}

	/**
	 * Billing is switched on, but no public key is set.
	 */
	public static class UnkeyedGame extends TorvoNoEngineActivity
	{
		public UnkeyedGame()
		{
			m_bUsingGooglePlayBilling = true;
		}
	}

	BillingServiceStandIn play;

	@Before
	public void forgetTheEngine()
	{
		NativeEngine.reset();
	}

	PaidGame startWithPlay()
	{
		play = new BillingServiceStandIn(RuntimeEnvironment.getApplication());
		// From here on, binding to the Play billing component hands back play.
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(new ComponentName("com.android.vending", "InAppBillingService"), play);
		PaidGame game = Robolectric.buildActivity(PaidGame.class).setup().windowFocusChanged(true).get();
		// Idling the main looper delivers onServiceConnected, so setup has finished before the
		// test goes on.
		shadowOf(Looper.getMainLooper()).idle();
		return game;
	}

	@Test
	public void restoreReportsPricesAndOnlySignedPurchases() throws Exception
	{
		startWithPlay();
		play.addProduct("gold", "$1.99");
		play.addProduct("gems", "$4.99");
		// This owned item carries the unverifiable signature, so queryPurchases leaves it out of
		// the inventory.
		play.addOwned("token-1", "{\"productId\":\"gold\",\"purchaseToken\":\"token-1\"}", UNSIGNED);
		NativeEngine.consumableSkus.put("gold", 0);

		TorvoNoEngineActivity.SetInAppSkus(new String[] { "gold", "gems" });
		TorvoNoEngineActivity.TryToRestorePurchases();
		List<List<Object>> finished = await("ndkOnBillingFinished", 2);
		// With gold dropped from the owned list, the SKU query is just the requested gold and
		// gems, in that order.
		assertEquals(Arrays.asList(Arrays.asList("gold", "$1.99"), Arrays.asList("gems", "$4.99")), callsOf("ndkUpdateLocalizedPrice"));
		// The only owned purchase failed verification, so there is nothing to restore before the
		// restore finishes.
		assertEquals(Arrays.asList(Arrays.asList(TorvoNoEngineActivity.RESTORE_NOTHING_TO_RESTORE, ""), Arrays.asList(TorvoNoEngineActivity.RESTORE_FINISHED, "")), finished);
	}

	@Test
	public void purchaseGoesThroughPlaysBuyScreenAndAnUnsignedOneFails() throws Exception
	{
		PaidGame game = startWithPlay();

		TorvoNoEngineActivity.TryToPurchase("gold");
		// The first purchase opens the buy screen with the activity's request code.
		assertEquals(TorvoNoEngineActivity.RC_REQUEST, shadowOf(game).getLastIntentSenderRequest().requestCode);
		TorvoNoEngineActivity.TryToPurchase("gold");
		// A second purchase while the buy screen is still pending is expected to fail at once,
		// with a null second argument.
		assertEquals(Arrays.asList(TorvoNoEngineActivity.PURCHASE_ERROR, null), callsOf("ndkOnBillingFinished").get(0));

		// A cancelled result goes through handleActivityResult's RESULT_CANCELED branch.
		game.onActivityResult(TorvoNoEngineActivity.RC_REQUEST, Activity.RESULT_CANCELED, null);
		assertEquals(TorvoNoEngineActivity.PURCHASE_CANCELLED, await("ndkOnBillingFinished", 2).get(1).get(0));

		TorvoNoEngineActivity.TryToPurchase("gold");
		Intent answer = new Intent().putExtra("RESPONSE_CODE", 0).putExtra("INAPP_PURCHASE_DATA", "{\"productId\":\"gold\"}").putExtra("INAPP_DATA_SIGNATURE", UNSIGNED);
		// The answer is well formed but unsigned, so verification fails and the game sees
		// PURCHASE_ERROR.
		game.onActivityResult(TorvoNoEngineActivity.RC_REQUEST, Activity.RESULT_OK, answer);
		assertEquals(TorvoNoEngineActivity.PURCHASE_ERROR, await("ndkOnBillingFinished", 3).get(2).get(0));
		// No Purchase was ever produced, so the engine is never asked whether the SKU is
		// consumable.
		assertTrue(callsOf("ndkIsProductSKUConsumable").isEmpty());
	}

	@Test
	public void withoutKeyOrPlayBillingGivesErrors()
	{
		Robolectric.buildActivity(UnkeyedGame.class).setup();
		TorvoNoEngineActivity.TryToPurchase("gold");
		TorvoNoEngineActivity.TryToRestorePurchases();

		// A keyed game, but no Play service is registered in this test.
		Robolectric.buildActivity(PaidGame.class).setup();
		shadowOf(Looper.getMainLooper()).idle();
		TorvoNoEngineActivity.TryToPurchase("gold");
		TorvoNoEngineActivity.TryToRestorePurchases();

		List<Object> purchaseError = Arrays.asList(TorvoNoEngineActivity.PURCHASE_ERROR, null);
		List<Object> restoreError = Arrays.asList(TorvoNoEngineActivity.RESTORE_PURCHASES_ERROR, null);
		List<Object> restoreFinished = Arrays.asList(TorvoNoEngineActivity.RESTORE_FINISHED, null);
		// Both cases give the same three calls, in the same order.
		assertEquals(Arrays.asList(purchaseError, restoreError, restoreFinished, purchaseError, restoreError, restoreFinished), callsOf("ndkOnBillingFinished"));
	}
}
