/*
 * Builds a Bluetooth LE GATT callback that turns notifications from a remote device into local
 * "Olem.PTT_DOWN" and "Olem.PTT_UP" broadcasts, sent through the service's LocalBroadcastManager.
 * A connection starts service discovery. Once discovery succeeds for the GATT that the GattOwner
 * currently holds, the callback enables notifications on one characteristic of one service by
 * writing the enable value to its configuration descriptor. After that, each change of that
 * characteristic reaches onCharacteristicChanged and becomes a press or release broadcast. A
 * disconnect clears the owner's reference, closes the connection and broadcasts a release.
 */
package com.lormelin.client.PTTServiceHelpers;

import android.Manifest;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;

import com.lormelin.client.PTT_Service;

public final class PTTBluetoothGattCallbacks {
    /**
     * Lets the callback compare an incoming gatt with the one the owner currently tracks, and drop
     * that tracking on disconnect, without the callback keeping the connection itself.
     */
    public interface GattOwner {
        @Nullable
        BluetoothGatt getCurrentGatt();

        void clearCurrentGatt(@NonNull BluetoothGatt gatt);
    }

    private PTTBluetoothGattCallbacks() {
        // utility class
    }

    /**
     * The returned callback captures both arguments, so service and gattOwner must stay usable for
     * as long as the connection can report events.
     */
    public static BluetoothGattCallback create(PTT_Service service,
                                               GattOwner gattOwner) {
        return new BluetoothGattCallback() {
            @Override
            public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor,
                                          int status) {
                // A completed descriptor write is only logged; nothing waits on it before
                // notifications start arriving.
                Log.d("BLUE", "descriptor write");
                super.onDescriptorWrite(gatt, descriptor, status);
            }

            @Override
            public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
                if (newState == BluetoothGatt.STATE_CONNECTED) {
                    // Without BLUETOOTH_CONNECT the method returns before discovery, so the link
                    // stays up but no notifications are ever enabled on it.
                    if (ActivityCompat.checkSelfPermission(service.getApplicationContext(), Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                        return;
                    }
                    gatt.discoverServices();
                } else if (newState == BluetoothGatt.STATE_DISCONNECTED) {
                    // The owner's reference is dropped before close, so getCurrentGatt stops
                    // returning an object that is about to become unusable.
                    gattOwner.clearCurrentGatt(gatt);
                    gatt.close();
                    // A release is broadcast on every disconnect, so a press that was in progress
                    // when the link dropped does not stay down.
                    Intent i = new Intent("Olem.PTT_UP");
                    service.localBroadcastManager.sendBroadcast(i);
                }
                super.onConnectionStateChange(gatt, status, newState);

            }

            @Override
            public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
                Intent i;
                // Reads the first byte as unsigned 8-bit. Only exactly 1 counts as a press; 0, 2
                // or any other byte gives a release.
                if (characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0) == 1)
                    i = new Intent("Olem.PTT_DOWN");
                else
                    i = new Intent("Olem.PTT_UP");
                service.localBroadcastManager.sendBroadcast(i);
                super.onCharacteristicChanged(gatt, characteristic);
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt gatt, int status) {
                if (ActivityCompat.checkSelfPermission(service.getApplicationContext(), Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                    return;
                }
                // Discovery results for any gatt other than the owner's current one are passed on
                // to super and enable nothing.
                if (gatt == gattOwner.getCurrentGatt()) {
                    // A failed discovery status enables nothing and starts no retry.
                    if (status == BluetoothGatt.GATT_SUCCESS) {
                        Log.i(service.TAG, gatt.getDevice().toString() + "Discovered Service Status: " + status);
                        for (BluetoothGattService gattService : gatt.getServices()) {
                            if (gattService.getUuid().toString().equalsIgnoreCase("89a8591d-bb19-485b-9f59-58492bc33e24")) {
                                Log.i(service.TAG, "Discovered Service: " + gattService.getUuid().toString() + " with characteristics:");
                                for (BluetoothGattCharacteristic characteristic : gattService.getCharacteristics()) {
                                    Log.d(service.TAG, characteristic.getUuid().toString());
                                    // UUID.toString yields lowercase while this constant is
                                    // uppercase, so the case-insensitive compare is what lets the
                                    // match succeed.
                                    if (characteristic.getUuid().toString().equalsIgnoreCase("894C8042-E841-461C-A5C9-5A73D25DB08E")) {
                                        // If local notification routing can't be enabled, the
                                        // descriptor write is skipped for this characteristic and
                                        // the loop moves on to the next one.
                                        if (!gatt.setCharacteristicNotification(characteristic, true)) {
                                            Log.e(service.TAG, "Failed to set notification for: " + characteristic);
                                            continue;
                                        }
                                        Log.d(service.TAG, "Descriptors");
                                        // Only the client configuration descriptor gets the
                                        // enable value: the stack refuses a write while an
                                        // earlier one is still pending, so another descriptor
                                        // written first would keep notifications off.
                                        for (BluetoothGattDescriptor descriptor : characteristic.getDescriptors()) {
                                            Log.d(service.TAG, "UUID:" + descriptor.getUuid().toString());
                                            if (!descriptor.getUuid().toString().equalsIgnoreCase("00002902-0000-1000-8000-00805f9b34fb")) {
                                                continue;
                                            }
                                            descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                                            // The write completes asynchronously and is reported
                                            // to onDescriptorWrite.
                                            gatt.writeDescriptor(descriptor);
                                        }

                                    }
                                }

                            } else {
                                // Every service whose UUID differs is logged at error level,
                                // standard services included, so these entries appear on most
                                // successful discoveries.
                                Log.e(service.TAG, "service = " + gattService);
                            }
                        }
                    }
                    super.onServicesDiscovered(gatt, status);
                } else {
                    super.onServicesDiscovered(gatt, status);
                }
            }
        };
    }
}
