/*
 * Shows the finished trip's invoice, built from the Invoice and booking data that SessionManager
 * already holds, and then runs the end-of-trip steps from one button. The button's label decides
 * which branch runs. The collect label opens a cash dialog, checks the entered amount against the
 * maximum and posts it to the wallet endpoint through amountRecieved. The other label sends the
 * rating through RatingValue, which finishes the screen and clears the booking and session ids.
 * Manual bookings ("1") hide the rating bar, skip the cash dialog and go from the wallet post
 * straight to RatingValue. Both callbacks share ratingvalue, mDialog, cashCollectionDialog and
 * amounts stored in SessionManager.
 */
package com.app.citycabs;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.app.pojo.AppointmentDetailData;
import com.app.pojo.Invoice;
import com.app.pojo.UpdateCustomerWallet;
import com.app.utility.AppConstants;
import com.app.utility.MyPubnub;
import com.app.utility.OkHttp3Connection;
import com.app.utility.SessionManager;
import com.app.utility.Utility;
import com.google.gson.Gson;

import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public class InvoiceActivity1 extends Activity implements View.OnClickListener {

	private SessionManager sessionManager;
	private AppointmentDetailData appointmentDetailData;
	private TextView tv_job_id, tv_system_cal_fare, tv_pick_time, tv_pic_loc,
			tv_drop_time, tv_drop_loc, tv_distacne, tv_duration,
			tv_waiting_fee, tv_base_fee, tv_distance_fee, tv_wait_fee,
			tv_airport_fee, tv_credit_used_fee, tv_discount_fee, tv_total_fee,
			tvTip, title_airport_fee;
	private TextView btn_submit;
	private RatingBar ratingbar;

	private LinearLayout ll_airport_fee, ll_tip_fee;
	private ProgressDialog mDialog;
	private Invoice invoice;

	private Gson gson;
	/**
	 * Set by the rating bar listener. Zero means no rating has been given yet, and onClick then
	 * refuses to submit a non-manual booking.
	 */
	private float ratingvalue = 0;

	/**
	 * Amount strings copied from the invoice in onCreate. The cash dialog and its submit listener
	 * read them later.
	 */
	String invoiceTripAmount, minAmtToCollect, maxAmtToCollect;
	/**
	 * Created once in onCreate and reused. Amount_to_be_collect fills and shows it, and the submit
	 * listener or the wallet success handler dismisses it.
	 */
	Dialog cashCollectionDialog;
	/**
	 * Parsed minimum to collect. A value above zero chooses the collect path in onCreate.
	 */
	private float minAmt;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		cashCollectionDialog = new Dialog(this);
		cashCollectionDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.invoice1_layout);
		gson = new Gson();
		try {
			// getActionBar returns null when the theme has no action bar. The catch lets the
			// screen load anyway.
			getActionBar().hide();
		} catch (NullPointerException e) {
			e.printStackTrace();
		}
		sessionManager = new SessionManager(this);
		// Invoice and booking details are used below without a null check, so both must be stored
		// in the session before this screen starts.
		invoice = sessionManager.getInvoice();
		appointmentDetailData = sessionManager.getBookingDetails();
		invoiceTripAmount = invoice.getTripamount();
		minAmtToCollect = invoice.getMininumAmtToCollect();
		maxAmtToCollect = invoice.getMax_amountTocallect();
		// initLayout binds every view field and reads appointmentDetailData, so it must run after
		// the booking is loaded and before any setText call.
		initLayout();
		// Float.parseFloat throws on an empty or non-numeric minimum, so the invoice must carry a
		// number here.
		minAmt = Float.parseFloat(minAmtToCollect);
		tv_job_id.setText(getResources().getString(R.string.trip_id) + " "
				+ appointmentDetailData.getBid());

		Utility.printLog("min amount to be collect is =" + minAmtToCollect);
		tv_pic_loc.setText(invoice.getPickup());
		tv_drop_loc.setText(invoice.getDorp());
		// The distance string is parsed and rounded to two decimals, so "12.3456" shows as the
		// unit label followed by "( 12.35 )".
		double dis = Double.parseDouble(invoice
				.getTripDistance());
		String disKM = String.format("%.2f", dis);
		tv_distacne.setText(sessionManager.getDistanceType() + " ( " + disKM
				+ " )");
		// The trip time is read as whole minutes and turned into seconds, so a value such as "7.5"
		// throws here. For example, 125 minutes gives 7500 s, shown as 125.
		int _total_time = Integer.parseInt(invoice.getTripTime());
		_total_time = _total_time * 60;

		tv_duration.setText(getResources().getString(R.string.duration) + "( "
				+ TimeUnit.SECONDS.toMinutes(_total_time) + " )");
		// Fare rows put the symbol before the amount for currency type "1" and after it for any
		// other type, like the airport fee and tip rows below.
		if (sessionManager.getCurrencyType().equals("1")) {
			tv_base_fee.setText(sessionManager.getCurrencySymbol()
					+ invoice.getBaseFare());
			tv_discount_fee.setText(sessionManager.getCurrencySymbol()
					+ invoice.getDiscountVal());

			tv_base_fee.setText(sessionManager.getCurrencySymbol()
					+ invoice.getBaseFare());
			tv_distance_fee.setText(sessionManager.getCurrencySymbol()
					+ invoice.getTripDistanceFee());

			tv_waiting_fee.setText(sessionManager.getCurrencySymbol()
					+ invoice.getWaitingTimeFee());
			tv_system_cal_fare.setText(sessionManager.getCurrencySymbol()
					+ invoice.getAmount());
			tv_total_fee.setText(sessionManager.getCurrencySymbol()
					+ invoice.getAmount());
			tv_wait_fee.setText(sessionManager.getCurrencySymbol()
					+ invoice.getTripTimeFee());

		} else {
			tv_base_fee.setText(invoice.getBaseFare()
					+ sessionManager.getCurrencySymbol());
			tv_discount_fee.setText(invoice.getDiscountVal()
					+ sessionManager.getCurrencySymbol());
			tv_distance_fee.setText(invoice.getTripDistanceFee()
					+ sessionManager.getCurrencySymbol());
			tv_waiting_fee.setText(invoice.getWaitingTimeFee()
					+ sessionManager.getCurrencySymbol());
			tv_system_cal_fare.setText(invoice.getAmount()
					+ sessionManager.getCurrencySymbol());
			tv_total_fee.setText(invoice.getAmount()
					+ sessionManager.getCurrencySymbol());
			tv_wait_fee.setText(invoice.getTripTimeFee()
					+ sessionManager.getCurrencySymbol());
		}
		Utility.printLog("the airport fee is : " + invoice.getAirportFee());
		// The extra-charge row shows only when the fee is neither empty nor exactly "0". A string
		// such as "0.00" passes this check and the row stays visible.
		if (!invoice.getAirportFee().isEmpty()
				&& !"0".equals(invoice.getAirportFee())) {
			Utility.printLog("the airport fee is 3: " + invoice.getAirportFee());
			if (sessionManager.getCurrencyType().equals("1")) {
				Utility.printLog("the airport fee is 1: "
						+ invoice.getAirportFee());
				tv_airport_fee.setText(sessionManager.getCurrencySymbol()
						+ invoice.getAirportFee());
			} else {
				Utility.printLog("the airport fee is 2: "
						+ invoice.getAirportFee());
				tv_airport_fee.setText(invoice.getAirportFee()
						+ sessionManager.getCurrencySymbol());
			}
			// adding data to the textVIew
			title_airport_fee.setText(invoice.getExtraChargeTitle());
			ll_airport_fee.setVisibility(View.VISIBLE);
		} else {
			ll_airport_fee.setVisibility(View.GONE);
		}
		// Same rule as the extra-charge row: an empty tip or exactly "0" hides the tip row.
		if (!invoice.getTip().isEmpty() && !"0".equals(invoice.getTip())) {
			ll_tip_fee.setVisibility(View.VISIBLE);
			if (sessionManager.getCurrencyType().equals("1")) {
				tvTip.setText(sessionManager.getCurrencySymbol()
						+ invoice.getTip());
			} else {
				tvTip.setText(invoice.getTip() + sessionManager.getCurrencySymbol());
			}
		} else {
			ll_tip_fee.setVisibility(View.GONE);
		}
		// Session times are stored as "yyyy-MM-dd HH:mm:ss" and shown in 12-hour form, so a time
		// part of 14:05:00 displays as "02:05 PM".
		tv_pick_time.setText(Utility.changeDateTimeFormate(
				sessionManager.getpickuptime(), "yyyy-MM-dd HH:mm:ss",
				"hh:mm a"));
		tv_drop_time.setText(Utility.changeDateTimeFormate(
				sessionManager.getdropuptime(), "yyyy-MM-dd HH:mm:ss",
				"hh:mm a"));

		// A positive minimum means cash is still due. Non-manual bookings get the collect label,
		// manual ones get the other label, and status 11 is stored. A minimum of zero or less
		// means nothing is due, so the completed status is published at once and status 4 is
		// stored.
		if (minAmt > 0) {
			if (appointmentDetailData.getMannualBooking().equals("1")) {
				btn_submit.setText(getResources().getString(
						R.string.text_amount_priv));
			} else {
				btn_submit.setText(getResources().getString(R.string.collect));
			}

			sessionManager
					.setAppointmentStatus(11);
		} else {
			btn_submit.setText(getResources().getString(
					R.string.text_amount_priv));
			MyPubnub.getInstance(getApplicationContext())
					.publishOrderStatus(sessionManager.getBid1(),
							sessionManager.getChn(), sessionManager.getDt(),
							AppConstants.getAptStatus_Completed.value);
			sessionManager
					.setAppointmentStatus(4);
		}
	}

	/**
	 * Binds all views and wires both inputs. The rating bar starts visible and is hidden only for
	 * manual bookings.
	 */
	private void initLayout() {
		tv_job_id = (TextView) findViewById(R.id.tv_job_id);
		tv_system_cal_fare = (TextView) findViewById(R.id.tv_system_cal_fare);
		tv_pick_time = (TextView) findViewById(R.id.tv_pick_time);
		tv_pic_loc = (TextView) findViewById(R.id.tv_pic_loc);
		tv_drop_time = (TextView) findViewById(R.id.tv_drop_time);
		tv_drop_loc = (TextView) findViewById(R.id.tv_drop_loc);
		tv_distacne = (TextView) findViewById(R.id.tv_distacne);
		tv_duration = (TextView) findViewById(R.id.tv_duration);
		tv_waiting_fee = (TextView) findViewById(R.id.tv_waiting_fee);
		tv_base_fee = (TextView) findViewById(R.id.tv_base_fee);
		tv_distance_fee = (TextView) findViewById(R.id.tv_distance_fee);
		tv_wait_fee = (TextView) findViewById(R.id.tv_wait_fee);
		tv_airport_fee = (TextView) findViewById(R.id.tv_airport_fee);
		tv_credit_used_fee = (TextView) findViewById(R.id.tv_credit_used_fee);
		tv_discount_fee = (TextView) findViewById(R.id.tv_discount_fee);
		tv_total_fee = (TextView) findViewById(R.id.tv_total_fee);
		tvTip = (TextView) findViewById(R.id.tv_tip);
		title_airport_fee = (TextView) findViewById(R.id.title_airport_fee);
		ll_airport_fee = (LinearLayout) findViewById(R.id.ll_airport_fee);
		ll_tip_fee = (LinearLayout) findViewById(R.id.ll_tip_fee);
		ratingbar = (RatingBar) findViewById(R.id.ratingbar);

		ratingbar.setVisibility(View.VISIBLE);
		ratingbar
				.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
					@Override
					public void onRatingChanged(RatingBar ratingBar,
							float rating, boolean fromUser) {
						// Only the latest rating is kept. RatingValue sends it as ent_rating_num.
						ratingvalue = rating;
					}
				});
		// A TextView serves as the button. Its text, not a separate flag, records which step the
		// screen is on.
		btn_submit = (TextView) findViewById(R.id.btn_submit);
		if (appointmentDetailData.getMannualBooking().equals("1")) {
			Utility.printLog("the manual booking");
			ratingbar.setVisibility(View.GONE);
		}
		btn_submit.setOnClickListener(this);
	}

	@SuppressLint("NewApi")
	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_submit:
			// The label is compared case-insensitively with the collect string. onCreate,
			// Amount_to_be_collect and the wallet success handler all set it, so editing either
			// string resource changes the flow.
			if (btn_submit.getText().toString()
					.equalsIgnoreCase(getResources().getString(R.string.collect)))// amount
																					// collect
			{
				sessionManager.setDropLoc("-Not Set-");
				// Manual bookings skip the cash dialog and post the invoice minimum directly.
				if (appointmentDetailData.getMannualBooking().equals("1")) {
					ratingbar.setVisibility(View.GONE);
					amountRecieved();
				} else {
					Amount_to_be_collect();
				}
			} else {
				if (appointmentDetailData.getMannualBooking().equals("1")) {
					amountRecieved();
				} else {
					// Non-manual bookings need a rating other than zero. Otherwise a toast asks
					// for one and nothing is sent.
					if (ratingvalue != 0) {
						RatingValue();
					} else {
						Toast.makeText(this, "give the rating", Toast.LENGTH_SHORT).show();
					}
				}

			}

			break;

		default:
			break;
		}

	}

	@Override
	public void onBackPressed() {
		// Back navigation is disabled on the invoice screen.
	}

	public void Amount_to_be_collect() {
		cashCollectionDialog.setCanceledOnTouchOutside(false);
		cashCollectionDialog.setContentView(R.layout.amount_to_collected_dialog);
		cashCollectionDialog.getWindow().setBackgroundDrawable(
				new ColorDrawable(Color.TRANSPARENT));
		// The body runs only when the collect status constant equals "11". Otherwise the dialog is
		// configured but never shown.
		if (AppConstants.getAptStatus_AmountCollect.value.equals("11")) {
			Utility.printLog("min amount to be collect is ="
					+ minAmtToCollect);
			// A positive minimum keeps the collect label. A minimum of exactly zero publishes
			// completion, stores status 4, finishes the screen and clears the booking and session
			// ids. A negative minimum matches neither branch.
			if (Float.parseFloat(minAmtToCollect) > 0) {
				btn_submit.setText(getResources().getString(R.string.collect));
			} else if (Float.parseFloat(minAmtToCollect) == 0) {
				MyPubnub.getInstance(getApplicationContext())
						.publishOrderStatus(sessionManager.getBid1(),
								sessionManager.getChn(), sessionManager.getDt(),
								AppConstants.getAptStatus_Completed.value);
				sessionManager
						.setAppointmentStatus(4);
				finish();
				sessionManager.setBid("");
				sessionManager.setSid("");
			}
			TextView tripAmount = (TextView) cashCollectionDialog
					.findViewById(R.id.id_amount);
			TextView sumLastDue = (TextView) cashCollectionDialog
					.findViewById(R.id.id_last_due);
			TextView tvTotal = (TextView) cashCollectionDialog
					.findViewById(R.id.id_payble);
			String total_amount;

			// Here currency type "0" puts the symbol after the amount with a space, and any other
			// type puts it before. onCreate uses "1" as its test instead.
			if (sessionManager.getCurrencyType().equals("0")) {
				tripAmount.setText(invoice.getTripamount() + " "
						+ sessionManager.getCurrencySymbol());
				sumLastDue.setText(invoice.getSumLastDue() + " "
						+ sessionManager.getCurrencySymbol());
			} else {
				tripAmount.setText(sessionManager.getCurrencySymbol() + " "
						+ invoice.getTripamount());
				sumLastDue.setText(sessionManager.getCurrencySymbol() + " "
						+ invoice.getSumLastDue());
			}
			// Empty strings count as zero. For example, a trip amount of 12.5 plus a last due of
			// 3.25 gives 15.75, shown as "15.75" next to the symbol.
			float first = 0, second = 0;
			if (!invoice.getTripamount().isEmpty()) {
				first = Float.parseFloat(invoice.getTripamount());
			}
			if (!invoice.getSumLastDue().isEmpty()) {
				second = Float.parseFloat(invoice.getSumLastDue());
			}
			if (sessionManager.getCurrencyType().equals("0")) {
				total_amount = String.format("%.2f", (first + second)) + " "
						+ sessionManager.getCurrencySymbol();
				tvTotal.setText(total_amount);
			} else {
				total_amount = String.format("%.2f", (first + second));
				tvTotal.setText(sessionManager.getCurrencySymbol() + " "
						+ total_amount);
			}

			final TextView etamount = (TextView) cashCollectionDialog
					.findViewById(R.id.et_amount);
			final TextView tvCurrencyAmount = (TextView) cashCollectionDialog
					.findViewById(R.id.tv_currency_amount);
			tvCurrencyAmount.setText(sessionManager.getCurrencySymbol());
			Button submit_amount = (Button) cashCollectionDialog
					.findViewById(R.id.btn_submit_amount);
			// Stores the minimum, the approved trip amount and a default amount so amountRecieved
			// can read them. The submit listener overwrites the default with the entered value.
			sessionManager.setMinimumAmount(minAmtToCollect);
			sessionManager.setApprAmount(invoiceTripAmount);
			sessionManager.setAmount(minAmtToCollect);

			// The driver enters the amount received; the submit button below posts it.
			cashCollectionDialog.show();
			submit_amount.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Utility.printLog("entered amount: =" + etamount.getText().toString() + " minAmtToCollect="
							+ minAmtToCollect + " invoiceTripAmount=" + invoiceTripAmount);
					// An empty entry shows the below-minimum message with the stored minimum. A
					// non-empty entry is checked only against the maximum, and parseFloat throws
					// on text that is not a number.
					if (!etamount.getText().toString().equals("")) {
						sessionManager.setAmount(etamount.getText().toString());
						float collectedAmount = Float
								.parseFloat(sessionManager.getAmount());
						float maxAmt = Float
								.parseFloat(maxAmtToCollect);

						// The maximum is inclusive. With a maximum of "50", an entry of 50 is
						// accepted and 50.01 is rejected, and the dialog stays open.
						if (collectedAmount <= maxAmt) {
							cashCollectionDialog.dismiss();
							amountRecieved();
						} else {
							ErrorMessage(
									getResources().getString(
											R.string.sorry_txt),
									getResources().getString(
											R.string.error_amount_eneter_greater_than_required)
											+ " "
											+ maxAmtToCollect
											+ " "
											+ sessionManager.getCurrencySymbol(),
									false);
						}
					} else {
						ErrorMessage(
								getResources().getString(R.string.sorry_txt),
								getResources().getString(
										R.string.error_amount_eneter_less_than_required)
										+ " "
										+ sessionManager.getMinimumAmount()
										+ " "
										+ sessionManager.getCurrencySymbol(),
								false);
					}
				}
			});
		}
	}

	/**
	 * Posts the collected amount to the customer wallet behind a non-cancelable progress dialog.
	 * The response decides whether to continue to the rating step or show an error.
	 */
	public void amountRecieved() {

		mDialog = Utility.GetProcessDialog(this);

		mDialog.setMessage(getResources().getString(R.string.loading));
		mDialog.show();
		mDialog.setCancelable(false);
		// A JSONException is only printed, so the request is still sent with whatever fields were
		// added before the failure.
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("ent_sid", sessionManager.getSID());
			// Manual bookings send the invoice minimum. Others send the amount stored in the
			// session, which is either the entered value or the minimum set by
			// Amount_to_be_collect.
			if (appointmentDetailData.getMannualBooking().equals("1")) {
				jsonObject.put("ent_amount", invoice.getMininumAmtToCollect());
			} else {
				jsonObject.put("ent_amount", sessionManager.getAmount());
			}
			jsonObject.put("ent_balance_type", "1");
			jsonObject.put("ent_appnt_id", sessionManager.getBid());
			jsonObject.put("ent_actual_amt", sessionManager.getApprAmount());
			jsonObject.put("ent_sess_token", sessionManager.getSessionToken());
			jsonObject.put("ent_dev_id", sessionManager.getDeviceId());

			Utility.printLog("request  of amount  for booking : " + sessionManager.getBid());

		} catch (JSONException e) {
			e.printStackTrace();
		}

		OkHttp3Connection.doOkHttp3Connection(
				"https://services.ridehub.example/services.php/UpdateCustomerWallet",
				OkHttp3Connection.Request_type.POST, jsonObject,
				new OkHttp3Connection.OkHttp3RequestCallback() {
					@Override
					public void onSuccess(String result) {
						Utility.printLog("response of amount  :" + result);

						// The response is parsed before the progress dialog is dismissed. Later
						// branches read errFlag, errNum and errMsg from this object.
						UpdateCustomerWallet updateCustomerWallet = gson.fromJson(result, UpdateCustomerWallet.class);

						if (mDialog != null) {
							mDialog.dismiss();
							mDialog.cancel();
						}
						// Manual bookings go on to RatingValue() whatever the wallet result is,
						// which ends the screen; the success branch below would tap the button
						// again and post the wallet once more.
						if (appointmentDetailData.getMannualBooking().equals("1")) {
							RatingValue();
							return;
						}
						try {
							Utility.printLog("getAppointmentDetails  response " + result);

							// Success requires errFlag "0" together with errNum "69". The label
							// then switches away from collect and callOnClick routes through
							// onClick into the rating path, which shows a toast instead if no
							// rating was given.
							if (updateCustomerWallet.getErrFlag().equals("0")
									&& updateCustomerWallet.getErrNum().equals("69")) {

								MyPubnub.getInstance(getApplicationContext())
										.publishOrderStatus(sessionManager.getBid1(),
												sessionManager.getChn(), sessionManager.getDt(),
												AppConstants.getAptStatus_Completed.value);
								btn_submit.setText(getResources().getString(R.string.text_amount_priv));
								btn_submit.callOnClick();

								if (cashCollectionDialog != null) {
									cashCollectionDialog.dismiss();
									cashCollectionDialog.cancel();
								}

							} else if (!updateCustomerWallet.getErrFlag().equals("1")) {

								ErrorMessage(
										getResources().getString(R.string.sorry_txt),
										updateCustomerWallet.getErrMsg(), false);

							} else {
								Utility.apiErrorResponseHandler(InvoiceActivity1.this,
										Integer.parseInt(updateCustomerWallet.getErrNum()),
										updateCustomerWallet.getErrMsg());
							}

						} catch (Exception e) {
							Utility.printLog("getAppointmentDetailException = " + e);
							ErrorMessage(
									getResources().getString(R.string.sorry_txt),
									getResources().getString(R.string.json_exception),
									true);
						}
					}

					@Override
					public void onError(String error) {
						Utility.printLog("Animation action Response Didnt Came Error");
						if (mDialog != null) {
							mDialog.dismiss();
							mDialog.cancel();
						}
						ErrorMessage(getResources().getString(R.string.sorry_txt),
								getResources().getString(R.string.check_connection_try_again), false);
					}
				});

	}

	/**
	 * Builds a non-cancelable alert. With the flag set, OK opens MainActivity and finishes this
	 * screen; without it, OK only closes the alert.
	 */
	private void ErrorMessage(String title, String message, boolean flageforSwithchActivity) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
		builder.setTitle(title);
		builder.setMessage(message);
		builder.setPositiveButton(getResources().getString(R.string.ok),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (flageforSwithchActivity) {
							Intent intent = new Intent(InvoiceActivity1.this,
									MainActivity.class);
							startActivity(intent);
							finish();
						} else {
							dialog.dismiss();
						}
					}
				});
		AlertDialog alert = builder.create();
		alert.setCancelable(false);
		// For manual bookings the alert is built but never shown, so errors on that path give no
		// message.
		if (!appointmentDetailData.getMannualBooking().equals("1")) {
			alert.show();
		}
	}

	/**
	 * Sends the stored rating with the current GMT time and an empty reason. On success the screen
	 * closes.
	 */
	public void RatingValue() {

		mDialog = Utility.GetProcessDialog(this);

		mDialog.setMessage(getResources().getString(R.string.loading));
		// Each call creates a new progress dialog, which replaces the reference that the callbacks
		// dismiss.
		if (!mDialog.isShowing()) {
			mDialog.show();
		}
		mDialog.setCancelable(false);
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("ent_date_time", Utility.getCurrentDateTimeStringGMT());
			jsonObject.put("ent_reason", "");
			jsonObject.put("ent_booking_id", sessionManager.getBid());
			jsonObject.put("ent_rating_num", ratingvalue);
			jsonObject.put("ent_sess_token", sessionManager.getSessionToken());
			jsonObject.put("ent_dev_id", sessionManager.getDeviceId());

			Utility.printLog("request  of rating  for booking : " + sessionManager.getBid());

		} catch (JSONException e) {
			e.printStackTrace();
		}

		OkHttp3Connection.doOkHttp3Connection(
				"https://services.ridehub.example/services.php/updateDriverReview",
				OkHttp3Connection.Request_type.POST, jsonObject,
				new OkHttp3Connection.OkHttp3RequestCallback() {
					@Override
					public void onSuccess(String result) {
						Utility.printLog("response of amount  :" + result);
						if (mDialog != null) {
							mDialog.dismiss();
							mDialog.cancel();
						}
						try {
							Utility.printLog("updateDriverReview response " + result);
							finish();
							sessionManager.setBid("");
							sessionManager.setSid("");
						} catch (Exception e) {
							ErrorMessage(
									getResources().getString(R.string.sorry_txt),
									getResources().getString(R.string.json_exception),
									true);
						}
					}

					@Override
					public void onError(String error) {
						Utility.printLog("Animation action Response Didnt Came Error");
						if (mDialog != null) {
							mDialog.dismiss();
							mDialog.cancel();
						}
						ErrorMessage(getResources().getString(R.string.sorry_txt),
								getResources().getString(R.string.check_connection_try_again), false);
					}
				});

	}

}
