/*
 * Sends one command string and returns the reply text; closable through use.
 */
package com.prirato.core

interface Transport : AutoCloseable { fun exchange(command: String): String }
