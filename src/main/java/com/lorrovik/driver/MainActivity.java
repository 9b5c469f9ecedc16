/*
 * Hosts the Capacitor bridge; all behaviour comes from BridgeActivity.
 */
package com.lorrovik.driver;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {}
