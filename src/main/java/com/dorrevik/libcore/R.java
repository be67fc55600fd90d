package com.dorrevik.libcore;

public final class R {}
