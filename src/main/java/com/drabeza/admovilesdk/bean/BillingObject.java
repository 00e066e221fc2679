package com.drabeza.admovilesdk.bean;

import com.google.gson.annotations.SerializedName;

/**
 * A purchase told to the ad server (sent as JSON).
 */
public class BillingObject {

	@SerializedName("application_id")
	private String applicationId;
	private String mid;
	@SerializedName("external_product_id")
	private String externalProductId;
	private String type;
	private String currency;
	private double price;
	@SerializedName("receipt_data")
	private String receiptData;
	@SerializedName("transaction_type")
	private String transactionType;
	@SerializedName("subscription_type")
	private String subscriptionType;

	public void setApplicationId(String applicationId) {
		this.applicationId = applicationId;
	}

	public void setMid(String mid) {
		this.mid = mid;
	}

	public void setExternalProductId(String externalProductId) {
		this.externalProductId = externalProductId;
	}

	public void setType(String type) {
		this.type = type;
	}

	public void setCurrency(String currency) {
		this.currency = currency;
	}

	public void setPrice(double price) {
		this.price = price;
	}

	public void setReceiptData(String receiptData) {
		this.receiptData = receiptData;
	}

	public void setTransactionType(String transactionType) {
		this.transactionType = transactionType;
	}

	public void setSubscriptionType(String subscriptionType) {
		this.subscriptionType = subscriptionType;
	}
}
