package com.alrotia;

// Selection criteria for a provider; the Android provider takes any.
public class Criteria {
}
