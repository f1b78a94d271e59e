/*
 * Keeps this device's verified licenses in memory, grouped by product category and then by product
 * id. It saves their raw signed tokens in SharedPreferences and reconciles them with the
 * subscriptions reported by the in-app billing service. Tokens are checked against an RSA public
 * key read from a raw resource through a JSON Web Signature verifier, then parsed by a Gson-based
 * parser; both objects are built lazily and cached. Status queries load the stored tokens on first
 * use, take the license with the latest expiry in a category and compare it with the current time.
 * bind() connects to the billing service, and on connection a background PurchaseChecker exchanges
 * or updates licenses with the license server and then unbinds.
 */
package com.manager.smart.license.store;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;

import com.android.vending.billing.IInAppBillingService;
import com.google.gson.Gson;
import com.manager.smart.AppLogger;
import com.manager.smart.smb.IoUtils;
import com.manager.smart.license.datatypes.ProductCatalogImpl;
import com.manager.smart.user.DeviceInfoStore;
import com.manager.smart.user.RemoteAdConfig;
import com.manager.smart.util.AppUtils;
import com.manager.smart.util.LocalBroadcast;
import com.manager.smart.util.PriorityAsyncTask;
import com.manager.smart.license.components.LicenseGsonFactory;
import com.manager.smart.license.components.LicenseRpcClient;
import com.manager.smart.license.components.ValidatingLicenseParser;
import com.smart.file.manager.commander.R;
import com.sylalor.commons.inapppurchase.jws.verifier.JsonWebSignatureVerifier;
import com.sylalor.commons.inapppurchase.jws.api.SignatureVerifier;
import com.sylalor.commons.inapppurchase.billing.service.BillingService;
import com.sylalor.commons.inapppurchase.billing.b.BillingException;
import com.sylalor.commons.inapppurchase.billing.b.PurchaseException;
import com.sylalor.commons.inapppurchase.billing.c.BillingServiceException;
import com.sylalor.commons.inapppurchase.billing.c.ErrorCodeException;
import com.sylalor.commons.inapppurchase.billing.c.LicenseException;
import com.sylalor.commons.inapppurchase.billing.c.VerificationException;
import com.sylalor.commons.inapppurchase.billing.c.VerifiedPurchase;
import com.sylalor.commons.inapppurchase.billing.datatypes.InAppPurchaseData;
import com.sylalor.commons.inapppurchase.billing.datatypes.InAppPurchaseDataSigned;
import com.sylalor.commons.inapppurchase.billing.datatypes.PurchaseInfo;
import com.sylalor.commons.reporter.Reporter;

import java.io.IOException;
import java.io.InputStream;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

/**
 * Serves as the ServiceConnection for its own bind, so both connection callbacks arrive here and
 * onPostExecute unbinds using this same object.
 */
public class LicenseManager implements ServiceConnection {
	private static final Logger LOG = AppLogger.getLogger(LicenseManager.class);
	
	public static final String PREMIUM_CATEGORY = ProductCatalogImpl.CATEGORY_PREMIUM_BASIC;
	
	/**
	 * The shared instance. getInstance returns null until init has run, and getBillingClient,
	 * onServiceConnected and the checker reach the manager through getInstance rather than this.
	 */
	static LicenseManager instance;
	/**
	 * Creates the instance only on the first call, so later calls keep the first Context.
	 */
	public static void init(Context context) {
		if (instance == null) {
			instance = new LicenseManager(context);
		}
	}
	
	public static enum LicenseStatus {
		NOT_PURCHAED, VALID, EXPIRED;
	}
	
	private LicenseRpcClient billingClient;
	
	public static LicenseManager getInstance() {
		return instance;
	}
	
	/**
	 * Maps category to (product id to license). getCategoryLicenses creates inner maps on demand,
	 * so looking up an unknown category leaves an empty map in place. Each category is stored
	 * under the key "license_token" followed by the category name.
	 */
	Map<String, Map<String, PurchaseInfo<?>>> licensesByCategory = new HashMap<>();
	Context context;
	
	SignatureVerifier verifier;
	ValidatingLicenseParser serializer;
	
	LicenseManager(Context context) {
		this.context = context;
	}
	
	/**
	 * Decodes the resource bytes as an X.509 public key for RSA. The stream is closed in finally
	 * even when decoding throws.
	 */
	PublicKey loadPublicKey() throws NoSuchAlgorithmException, IOException, InvalidKeySpecException {
		KeyFactory factory = KeyFactory.getInstance("RSA");
		
		InputStream in = context.getResources().openRawResource(R.raw.license_server_public_key);
		try {
			byte[] data = IoUtils.readBytes(in, 1024);
			
			return factory.generatePublic(new X509EncodedKeySpec(data));
			
		} finally {
			in.close();
		}
		
	}

	/**
	 * Built once and cached. The licensee id and verifier are captured when the client is created,
	 * so a null verifier from a failed key load stays inside this client.
	 */
	public LicenseRpcClient getBillingClient() {
		if (billingClient == null) {
			Gson gson = LicenseGsonFactory.createGson();
			ValidatingLicenseParser parser = new ValidatingLicenseParser(gson);
			String licenseeId = LicenseManager.getInstance().getLicenseeId2();
			// The server's address is a setting (string resource license_server_url).
			billingClient = new LicenseRpcClient(context.getString(R.string.license_server_url), getVerifier(), gson, parser, licenseeId);
		}
		return billingClient;

	}

	/**
	 * Joins manufacturer, model and the stored device id with colons, for example
	 * "maker:model:id". loadLicenses rejects any stored license whose licensee id differs from
	 * this value.
	 */
	public String getLicenseeId2() {
		String deviceId = DeviceInfoStore.getDeviceId(context);
		return Build.MANUFACTURER+":"+Build.MODEL+":"+deviceId;
	}



	/**
	 * Removes the license from memory and rewrites that category's stored tokens; if the map
	 * becomes empty, saveLicenses deletes the preference key. No broadcast is sent.
	 */
	public void removeLicense(String productCategory, String productId) {
		Map<String, PurchaseInfo<?>> category = getCategoryLicenses(productCategory);
		category.remove(productId);
		saveLicenses(productCategory, category);
	}

	Map<String, PurchaseInfo<?>> getCategoryLicenses(String productCategory) {
		Map<String, PurchaseInfo<?>> map = licensesByCategory.get(productCategory);
		if (map == null) {
			map = new HashMap<>();
			licensesByCategory.put(productCategory, map);
		}
		return map;
	}

	/**
	 * Replaces any license with the same product id in its category, saves the category, then
	 * broadcasts the change.
	 */
	public void addLicense(PurchaseInfo<?> purchaseInfo) {
		String productCategory = purchaseInfo.getLicense().getProductCategory();
		Map<String, PurchaseInfo<?>> map = getCategoryLicenses(productCategory);
		map.put(purchaseInfo.getLicense().getProductId().value, purchaseInfo);
		saveLicenses(productCategory, map);
		notifyStatusChanged(productCategory, true);
	}

	/**
	 * Stores only each license's raw signed token (getData) in a set, so identical tokens collapse
	 * into one. commit() writes synchronously. An empty map removes the key instead of storing an
	 * empty set.
	 */
	private void saveLicenses(String productCategory,
			Map<String, PurchaseInfo<?>> map) {
		HashSet<String> tokens = new HashSet<>();
		for (PurchaseInfo<?> info : map.values()) {
			tokens.add(info.getData());
		}
		SharedPreferences prefs = context.getSharedPreferences("license", 0);
		if (tokens.size() > 0 ) {
			prefs.edit().putStringSet("license_token"+productCategory, tokens).commit();
		} else {
			prefs.edit().remove("license_token"+productCategory).commit();
		}
	}
	
	/**
	 * Rebuilds the in-memory maps from every preference whose key starts with "license_token".
	 * Each token is verified and parsed again; a token that fails is reported and skipped. The
	 * category comes from the parsed license, not from the key.
	 */
	public void loadLicenses() {
		SharedPreferences prefs = context.getSharedPreferences("license", 0);
		Map<String,?> map = prefs.getAll();
		for (String key : map.keySet()) {
			if (key.startsWith("license_token")) {
				@SuppressWarnings("unchecked")
				Set<String> tokens = (Set<String>) map.get(key);
				if (tokens == null) {
					continue;
				}
				for (String token : tokens) {
					try {
						PurchaseInfo<?> info = PurchaseInfo.fetch(getVerifier(), getSerializer(), token);
						// On a licensee id mismatch the method returns at once. The remaining
						// tokens are not loaded and loaded stays false, so the next
						// getLatestLicense runs loadLicenses again.
						if (!getLicenseeId2().equals(info.getLicense().getLicenseeId())) {
							Reporter.newReport().important().message("LICENSE : LICENSEE ID DOES NOT MATCH!!!").send();
							return;
						}
						getCategoryLicenses(info.getLicense().getProductCategory()).put(info.getLicense().getProductId().value, info);
						
						LOG.fine("LICENSE TOKEN LOADED : STATUS = "+getStatus(info));
						
					} catch (VerificationException e) {
						Reporter.newReport().important().message("LOAD LICENSE TOKEN ERROR 1").exception(e).send();
					} catch (BillingServiceException e) {
						Reporter.newReport().important().message("LOAD LICENSE TOKEN ERROR 2").exception(e).send();
					}
				}
			}
		}
		// Set only after a full pass over all keys.
		loaded = true;
	}
	boolean loaded ;
	
	/**
	 * A VALID status counts only while the remote ad config reports legacy ads blocked; otherwise
	 * this returns false whatever licenses are stored.
	 */
	public boolean isLicensed(String productCategory) {
		if (RemoteAdConfig.getInstance().isLegacyAdsBlocked()) {
			return (getStatusFor(productCategory) == LicenseStatus.VALID);
		} else {
			return false;
		}
	}

	/**
	 * Compares strictly before now, so an expiry equal to the current millisecond still counts as
	 * not expired.
	 */
	public boolean isExpired(PurchaseInfo<?> latest) {
		Date date = latest.getLicense().getExpiryTime();
		long now = System.currentTimeMillis();
		return date.getTime() < now;
	}
	
	/**
	 * Returns null when the product id has no license or its license is not a VerifiedPurchase.
	 * The instanceof test on the license is what the unchecked cast relies on.
	 */
	public PurchaseInfo<VerifiedPurchase> getSubscription(String category, String productId) {
		PurchaseInfo<VerifiedPurchase> verifiedPurchsePurchaseInfo = null;
		PurchaseInfo<?> info = getCategoryLicenses(category).get(productId);
		if (info != null && info.getLicense() instanceof VerifiedPurchase) {
			@SuppressWarnings("unchecked")
			PurchaseInfo<VerifiedPurchase> subscription = (PurchaseInfo<VerifiedPurchase>) info;
			verifiedPurchsePurchaseInfo = subscription;
		}
		return verifiedPurchsePurchaseInfo;
	}
	
	/**
	 * Looks only at the license with the latest expiry in the category.
	 */
	public boolean hasSubscription(String category) {
		PurchaseInfo<?> purchaseInfo = getLatestLicense(category);
		return purchaseInfo.getLicense() instanceof VerifiedPurchase;
	}
	
	/**
	 * Loads stored tokens on first use, then scans the category for the greatest expiry time. With
	 * expiries 100 and 200 the one at 200 wins. On a tie the first seen is kept because after() is
	 * strict. An empty category returns null.
	 */
	public PurchaseInfo<?> getLatestLicense(String productCategory) {
		if (!loaded) {
			loadLicenses();
		}
		Map<String, PurchaseInfo<?>> purchaseInfos = getCategoryLicenses(productCategory);
		
		PurchaseInfo<?> latest = null;
		for (PurchaseInfo<?> info : purchaseInfos.values()) {
			if (latest == null) {
				latest = info;
				continue;
			}
			
			if (info.getLicense().getExpiryTime().after(latest.getLicense().getExpiryTime())) {
				latest = info;
			}
		}
		return latest;
	}
	
	/**
	 * null gives NOT_PURCHAED, a past expiry gives EXPIRED, and anything else gives VALID.
	 */
	LicenseStatus getStatus(PurchaseInfo<?> latest) {
		if (latest == null) {
			return LicenseStatus.NOT_PURCHAED;
		}
		
		if (isExpired(latest)) {
			return LicenseStatus.EXPIRED;
		}
		return LicenseStatus.VALID;
	}
	
	LicenseStatus getStatusFor(String productCategory) {
		PurchaseInfo<?> latest = getLatestLicense(productCategory);
		return getStatus(latest);
	}

	/**
	 * Returns an empty string when the category has no license.
	 */
	public String getExpiryText(String productCategory) {
		Date date = getExpiryDate(productCategory);
		if (date == null)
			return "";
		return AppUtils.formatDateTime(context, date.getTime());
	}
	
	public Date getExpiryDate(String productCategory) {
		PurchaseInfo<?> latest = getLatestLicense(productCategory);
		if (latest == null) {
			return null;
		}
		return latest.getLicense().getExpiryTime();
	}

	/**
	 * If the key fails to load, the error is reported and null is returned without caching
	 * anything, so the next call tries loading the key again.
	 */
	public SignatureVerifier getVerifier() {
		if (verifier == null) {
			PublicKey key;
			try {
				key = loadPublicKey();
			} catch (NoSuchAlgorithmException | IOException | InvalidKeySpecException e) {
				Reporter.newReport().important().message("PAYMENT INVALID PUBLIC KEY").exception(e).send();
				return null;
			}
			verifier = new JsonWebSignatureVerifier(key);
		}
		return verifier;
	}

	/**
	 * Uses its own Gson instance, separate from the one in getBillingClient.
	 */
	public ValidatingLicenseParser getSerializer() {
		if (this.serializer == null) {
			Gson gson = LicenseGsonFactory.createGson();
			serializer = new ValidatingLicenseParser(gson);
		}
		return serializer;
	}
	
	/**
	 * Wraps the binder in the AIDL proxy. The BillingService gets this package name and the cached
	 * parser.
	 */
	public BillingService createBillingService(IBinder iBinder) {
		IInAppBillingService service = IInAppBillingService.Stub.asInterface(iBinder);
		return new BillingService(context.getPackageName(), service, getSerializer());
	}

	/**
	 * The broadcast carries no extras, so receivers must query status through this manager.
	 */
	public void notifyStatusChanged(String productCategory, boolean isPurchased) {
		Intent intent = new Intent("local.intent.action.LICENSE_STATUS_CHANGED");
		LocalBroadcast.getInstance().sendBroadcast(intent);
	}
	
	/**
	 * bound becomes true only in onServiceConnected; a bindService call that returns false leaves
	 * it false.
	 */
	public void bind() {
		Intent bindIntent = BillingService.bindIntent();
		if (!context.bindService(bindIntent, this, Context.BIND_AUTO_CREATE)) {
			bound = false;
		}
	}
	
	boolean bound;
	
	@Override
	public void onServiceConnected(ComponentName name, IBinder service) {
		
		bound = true;
		// Each connection starts a new checker on the parallel executor, and the checker unbinds
		// when it finishes.
		BillingService billingService = LicenseManager.getInstance().createBillingService(service);
		
		PurchaseChecker task = new PurchaseChecker(billingService);
		task.executeParallel();
	}

	@Override
	public void onServiceDisconnected(ComponentName name) {
		// Once bound is false, the checker's onPostExecute skips unbindService.
		bound = false;
	}	

	/**
	 * Reconciles the subscriptions reported by the billing service with the stored licenses on a
	 * background thread, at high priority.
	 */
	class PurchaseChecker extends PriorityAsyncTask<Void, Integer, Object> {

		BillingService billingService;
		PurchaseChecker(BillingService billingService) {
			super(Priority.HIGH);
			this.billingService = billingService;
		}
		
		/**
		 * Exchanges the signed purchase for a server-issued "subs" license and stores it with
		 * addLicense, which saves and broadcasts. It then reports whether that license's expiry
		 * has already passed.
		 */
		LicenseStatus renewLicense(InAppPurchaseDataSigned data) throws IOException, ErrorCodeException, LicenseException, VerificationException {
			PurchaseInfo<VerifiedPurchase> purchaseInfo = getBillingClient().exchangeLicense("subs", data);
			LicenseManager.getInstance().addLicense(purchaseInfo);
			if (isExpired(purchaseInfo)) {
				return LicenseStatus.EXPIRED;
			} else {
				return LicenseStatus.VALID;
			}
		}

		@Override
		protected Object doInBackground(Void... params) {
			
			try {
				// A BillingException from this call or the loop lands in the outer catch; it is
				// reported once and no further purchases are processed.
				ArrayList<InAppPurchaseDataSigned> purchases = billingService.getPurchases("subs");

				Set<String> processedLicenseCategories = new HashSet<String>();
				
				if (purchases.size() > 0) {
					for (InAppPurchaseDataSigned signedData : purchases) {
						try {
							// The category is taken from the product id before the purchase state
							// check, so a purchase that is not in the purchased state still marks
							// its category as processed.
							String category = ProductCatalogImpl.getProductCategoryStatic(signedData.getUnverifiedPurchaseData(getSerializer()).productId);
							processedLicenseCategories.add(category);
							InAppPurchaseData purchaseData = signedData.getUnverifiedPurchaseData(getSerializer());
							// 0 means purchased
							if (purchaseData.purchaseState != 0) {
								Reporter.newReport().important().message("PurchaseState != PURCHASED!!!").detail(signedData.purchaseData).send();
								continue;
							}

							// Returns null, and so NOT_PURCHAED, when the stored license is absent
							// or not a VerifiedPurchase; that case falls through to the exchange
							// branch.
							PurchaseInfo<VerifiedPurchase> oldPurchase = getSubscription(category, purchaseData.productId);
							LicenseStatus status = LicenseManager.this.getStatus(oldPurchase);
							if (status == LicenseStatus.VALID ) {
								// check if the purchase is updated

								InAppPurchaseData oldPurchaseData = oldPurchase.getLicense().getVerifiedPurchaseData();

								// A changed purchase time or token, as after a subscription
								// renewal, triggers an exchange. When both match, the stored
								// license is kept with no server call.
								if (purchaseData.purchaseTime != oldPurchaseData.purchaseTime	|| !purchaseData.purchaseToken.equals(oldPurchaseData.purchaseToken)) {
									
									try {
										LicenseStatus renewStatus = renewLicense(signedData);
										
										LOG.fine("RENEW LICENSE current:"+ status +",renewed:"+ renewStatus);
										
										if (renewStatus != LicenseStatus.VALID) {
											Reporter.newReport().important().message("PURCHASE IS UPDATED BUT NOT VALID").detail("EXPIRED").send();
										}
									} catch (ErrorCodeException | LicenseException | VerificationException e) {
										// Server and verification errors are reported, while an
										// IOException in the next catch is dropped silently;
										// either way the stored license stays as it was.
										Reporter.newReport().important().message("PURCHASE IS UPDATED BUT RENEW ERROR").exception(e).send();
									} catch (IOException e) {
									}
								} else {
									// no update
									LOG.fine("CURRENT LICENSE IS OK");
								}

							} else {
								// Expired and missing licenses are exchanged the same way; the
								// status only picks the log message.
								try {
									LicenseStatus renewStatus = renewLicense(signedData);
									if (status == LicenseStatus.EXPIRED) {
										LOG.fine("RENEW EXPIRED LICENSE status:"+ renewStatus);
									} else {
										LOG.fine("GET MISSING LICENSE status:"+ renewStatus);
									}
									if (renewStatus != LicenseStatus.VALID) {
										Reporter.newReport().important().message("UNEXPECTED LICENSE EXPIRED").detail("EXPIRED").send();
									}
								} catch (ErrorCodeException | LicenseException | VerificationException e) {
									Reporter.newReport().important().message("LICENSE EXCHANGE ERROR").exception(e).send();
								} catch (IOException e) {
								}
							}
						} catch (BillingServiceException e) {
							// A purchase whose data cannot be parsed is reported and skipped, and
							// the loop continues with the next purchase.
							LOG.fine("Serializer Error "+signedData.purchaseData);
							Reporter.newReport().important().message("LICENSE : PROCESS PURCHASES DATA SERIALIZE ERROR").exception(e).detail(signedData.purchaseData).send();
						} catch (PurchaseException e) {
							// A product id that maps to no known category is reported and skipped.
							LOG.fine("Unknown ProductId "+signedData.item);
							Reporter.newReport().important().message("LICENSE : PROCESS PURCHASES MALFORMED PRODUCT ID").exception(e).detail(signedData.purchaseData).send();
						}
					}
				} else {
					// remove all purchases not listed in the purchases data

					for (String category : licensesByCategory.keySet()) {
						// Reached only when the service lists no subscriptions.
						// processedLicenseCategories is therefore still empty, and every category
						// that holds licenses is checked.
						if (licensesByCategory.get(category).size() > 0 && !processedLicenseCategories.contains(category)) {
							PurchaseInfo<?> purchaseInfo = getLatestLicense(category);
							LicenseStatus s = LicenseManager.this.getStatus(purchaseInfo);
							if (s == LicenseStatus.VALID) {
								// last purchase says there is no purchase
								// this should not happen

								// try update

								try {
									// Asks the server to refresh the stored token. A valid result
									// is only reported, not stored, while any other result removes
									// the local license. Any exception leaves the license
									// unchanged.
									PurchaseInfo<VerifiedPurchase> updated = getBillingClient().updateLicense(purchaseInfo.getData());
									LicenseStatus us = LicenseManager.this.getStatus(updated);
									if (us == LicenseStatus.VALID) {
										// update successful
										Reporter.newReport().important().message("NO PURCHASE BUT VALID LICENSE").detail(updated.getData()).send();
										continue;
									} else {
										// remove now
										removeLicense(category, purchaseInfo.getLicense().getProductId().value);
										continue;
									}
								} catch (ErrorCodeException e) {
									continue;
								} catch (LicenseException | VerificationException | IOException e) {
									continue;
								}
							} else if (s == LicenseStatus.EXPIRED) {

								try {
									// For an expired license, a valid refresh is stored through
									// addLicense; otherwise the expired license is removed.
									// Exceptions leave it in place.
									PurchaseInfo<VerifiedPurchase> updated = getBillingClient().updateLicense(purchaseInfo.getData());
									LicenseStatus us = LicenseManager.this.getStatus(updated);
									if (us == LicenseStatus.VALID) {
										// update successful
										LicenseManager.getInstance().addLicense(updated);
										continue;
									} else {
										// remove now
										removeLicense(category, purchaseInfo.getLicense().getProductId().value);
										continue;
									}
								} catch (ErrorCodeException e) {
									continue;
								} catch (LicenseException | VerificationException | IOException e) {
									continue;
								}
							} else {
								// this should not happen
								LOG.fine("LICENSE STATUS IS NOT NORMAL?!!");
							}
						} else {
							// no license in the local store
							// nothing to do
							LOG.fine("THERE IS NO LICENSE");
						}
					}
				}
			} catch (BillingException e) {
				e.printStackTrace();
				Reporter.newReport().message("PROCESS PURCHASE").exception(e).send();
			}
			
			
			return null;
		}

		@Override
		protected void onPostExecute(Object result) {
			// Unbinds only while still connected, because unbindService on a connection that is
			// not bound throws IllegalArgumentException.
			if (LicenseManager.this.bound) {
				LicenseManager.this.context.unbindService(LicenseManager.this);
				LicenseManager.this.bound = false;
			}
		}
		
		
		
	}
	
	
}
