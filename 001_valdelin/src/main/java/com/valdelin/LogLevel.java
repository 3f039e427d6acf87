package com.valdelin;

/**
 * How much the SDK reports: None, or Error to also track logged errors.
 */
enum LogLevel {
    None,
    Error
}
