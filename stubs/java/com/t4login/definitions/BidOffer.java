// Stand-in for the broker's Java API: the side of an order.
package com.t4login.definitions;

public enum BidOffer { Bid, Offer }
