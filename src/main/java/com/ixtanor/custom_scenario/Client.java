/*
 * Sends each line typed on standard input to the scenario server on the local machine at Main.PORT
 * and prints one reply line per command. The string fields hold JavaScript scenario bodies of the
 * kind the server's add command accepts. They are written against the manager and logger objects
 * that CustomScenario puts into the script scope, and the output object its wrapper declares.
 */
package com.ixtanor.custom_scenario;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;

public class Client {
    
    /**
     * Assigns output.cpu, output.ram and output.hdd, the three keys that CustomScenario reports as
     * CPU=, RAM= and HDD=. Each appears in the reply only if its value is a number or its text
     * parses as a whole long.
     */
    final String sshMetricsScript = "var ssh = manager.getSshAdapter(); " +
            "ssh.connect('test', '<password>', '203.0.113.10', 1481); " +
            "output.cpu = ssh.exec('top -bn2 | grep \"Cpu(s)\" | tail -1 | sed \"s/\\%/ /g\" | sed \"s/,/\\./g\" | sed \"s/^.*ni\\.//\" | awk ' + \"'\" + '{print 1000-$1*10}' + \"'\"); " +
            "output.ram = ssh.exec('free -b | sed -n 2p | awk ' + \"'\" + '{print 1000-1000*$4/$2}' + \"'\" + '| cut -d . -f1'); " +
            "output.hdd = ssh.exec('df --total -B1 | grep \"total\" | awk ' + \"'\" + '{print $4}' + \"'\");";
    
    final String sshDateScript = "var ssh = manager.getSshAdapter(); " +
            "ssh.connect('root', '<password>', '192.168.2.93', 22); " +
            "ssh.exec('date');";
    
    /**
     * Sets result to a boolean, so the scenario counts as passed only when the fetched page
     * contains the expected text.
     */
    final String httpLoginScript = "var checkWisla = function (wislaUrl, login, password) {" +
            "    var client = manager.getHttpAdapter();" +
            "  client.setKeepConnection(true);" +
            "    var response = client.sendGet(wislaUrl + '/login.faces');" +
            "   var request = client.newRequest();" +
            "   request.addPostData('j_username', login);" +
            "   request.addPostData('j_password', password);" +
            "  client.sendPost(wislaUrl + '/j_spring_security_check', false);" +
            "    response = client.sendGet(wislaUrl + '/protected/wisla-services-map.faces');" +
            "    return response.getContent().includes('Карта сервисов');" +
            "}; " +
            "result = checkWisla('http://localhost:8080', 'user@mail.example', '<password>');";
    
    final String loggerScript = "logger.tryLog('проверка');";
    
    /**
     * Never assigns result, so the wrapper turns it into true when connect completes and false
     * when it throws.
     */
    final String jdbcConnectScript = "var db = manager.getJdbcAdapter(); " +
            "var driver = db.initDriver('org.postgresql.Driver'); " +
            "db.connect('jdbc:postgresql://localhost/wiSLA', 'postgres', '<password>');";
    
    public static void main(String[] args) throws IOException {
        
        Socket socket = new Socket("localhost", Main.PORT);
        
        BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
        PrintWriter out = new PrintWriter(socket.getOutputStream(), true);
        
        BufferedReader userIn = new BufferedReader(new InputStreamReader(System.in));
        
        String userLine;
        
        // The loop runs in lockstep: in.readLine blocks until the server answers, so exactly one
        // reply line is expected for each line sent.
        while ((userLine = userIn.readLine()) != null) {
            out.println(userLine);
            System.out.println(in.readLine());
        }
        
        out.close();
        in.close();
        userIn.close();
        socket.close();
    }
}
