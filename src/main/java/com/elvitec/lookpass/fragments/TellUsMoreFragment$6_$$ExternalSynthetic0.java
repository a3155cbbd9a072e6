package com.elvitec.lookpass.fragments;

/**
 * Declares no fields, methods or behavior.
 */
public class TellUsMoreFragment$6_$$ExternalSynthetic0 {}
