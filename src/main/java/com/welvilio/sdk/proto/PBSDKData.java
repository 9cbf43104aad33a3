package com.welvilio.sdk.proto;

import welvilio.k.N;
import welvilio.k.aM;
import welvilio.k.ai;
import welvilio.k.ay;

public final class PBSDKData {
    private PBSDKData() { }

    public static void registerAllExtensions(ay registry) {
    }

    public static N getDescriptor() {
        return descriptor;
    }

    static ai messageDescriptor1;
    static aM messageAccessorTable1;
    static ai messageDescriptor2;
    static aM messageAccessorTable2;
    static ai messageDescriptor3;
    static aM messageAccessorTable3;
    static ai messageDescriptor4;
    static aM messageAccessorTable4;
    static ai messageDescriptor5;
    static aM messageAccessorTable5;
    static ai messageDescriptor6;
    static aM messageAccessorTable6;
    static ai messageDescriptor7;
    static aM messageAccessorTable7;
    static ai messageDescriptor8;
    static aM messageAccessorTable8;
    static ai messageDescriptor9;
    static aM messageAccessorTable9;
    static ai messageDescriptor10;
    static aM messageAccessorTable10;
    static ai messageDescriptor11;
    static aM messageAccessorTable11;
    static ai messageDescriptor12;
    static aM messageAccessorTable12;
    static ai messageDescriptor13;
    static aM messageAccessorTable13;
    static ai messageDescriptor14;
    static aM messageAccessorTable14;
    static ai messageDescriptor15;
    static aM messageAccessorTable15;
    static ai messageDescriptor16;
    static aM messageAccessorTable16;
    static ai messageDescriptor17;
    static aM messageAccessorTable17;
    static ai messageDescriptor18;
    static aM messageAccessorTable18;
    static ai messageDescriptor19;
    static aM messageAccessorTable19;
    static ai messageDescriptor20;
    static aM messageAccessorTable20;
    static ai messageDescriptor21;
    static aM messageAccessorTable21;
    static N descriptor;
    static {
        // Builds the file descriptor from its serialized parts.
        String[] descriptorData = {
                "",
                "",
                "",
                "",
                "",
                "",
                "",
                "",
                "",
                "",
                ""
        };
        
        PBSDKData$1 assigner = new PBSDKData$1();
        N
          .a(descriptorData, new N[] {
          }, assigner);
    }
}
