/*
 * Empty abstract supertype, so that notice lists can be typed as BaseModel.
 */
package com.elmetia.model;

public abstract class BaseModel {
}
