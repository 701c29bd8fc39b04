/*
 * A single loyalty reward; it holds only its point count, and BSKLoyalty keeps a list of them.
 */
package com.jalmetix.jalmetixSDK;

public class BSKLoyaltyReward
{
    public int points;
}
