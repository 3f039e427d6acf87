package com.valdelin;

/**
 * Who shows the EULA: the SDK, the developer, or nobody.
 */
enum EulaMode {
    ValdeLin,
    Developer,
    NoEula
}
