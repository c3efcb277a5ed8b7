package com.torrofen.printingsdk;

public final class R {

}
