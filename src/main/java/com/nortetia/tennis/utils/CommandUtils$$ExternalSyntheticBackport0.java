package com.nortetia.tennis.utils;

public final class CommandUtils$$ExternalSyntheticBackport0 {
}
