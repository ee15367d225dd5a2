package com.xiaomi.base

/**
 * The model of a car the photo is tied to; a phone photo has none.
 */
class CarModelInfo
