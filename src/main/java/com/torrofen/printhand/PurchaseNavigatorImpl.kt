package com.torrofen.printhand

/**
 * The purchase screen's navigator in this edition: it leaves every status and back press to the
 * screen's own flow.
 */
class PurchaseNavigatorImpl(activity: PurchaseActivity) : PurchaseActivity.PurchaseNavigator
