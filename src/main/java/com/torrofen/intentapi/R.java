package com.torrofen.intentapi;

public final class R {
    
}
