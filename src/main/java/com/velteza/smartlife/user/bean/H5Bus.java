package com.velteza.smartlife.user.bean;

/**
 * Has no fields or methods, so only its type carries meaning.
 */
public class H5Bus {
}
