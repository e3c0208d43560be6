package io.swagger.client;

/**
 * One query parameter. The API classes send none, so their lists stay empty and it has no
 * members of its own.
 */
public class Pair {
}
