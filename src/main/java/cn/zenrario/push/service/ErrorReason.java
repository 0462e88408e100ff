/*
 * Four constants naming ways that reading the push stream can fail.
 */
package cn.zenrario.push.service;

enum ErrorReason {
    READ_EXCEPTION, READ_END, PALLET_INVALID, PROTOBUF_INVALID,
}
