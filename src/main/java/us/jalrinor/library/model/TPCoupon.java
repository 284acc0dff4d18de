package us.jalrinor.library.model;

/**
 * A discount coupon for a subscription plan. The app keeps a list of them; no call reads one yet.
 */
public class TPCoupon {
}
