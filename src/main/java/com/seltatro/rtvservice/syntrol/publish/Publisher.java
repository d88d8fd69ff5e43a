/*
 * The common start/stop lifecycle that SocketSyntrol drives for each way it advertises its server.
 */
package com.seltatro.rtvservice.syntrol.publish;

public interface Publisher {

    void start();

    void stop();
}
