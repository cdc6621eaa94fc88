// Stand-in for the Baidu location SDK's Address (no registry serves the SDK): the street address text.
package com.baidu.location;

public class Address {
    public final String address;

    public Address(String address) {
        this.address = address;
    }
}
