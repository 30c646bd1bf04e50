package com.solvilio.cmbsdk;

/**
 * Abstract super class for protocol
 */
public abstract class ProtocolBase
{
}
