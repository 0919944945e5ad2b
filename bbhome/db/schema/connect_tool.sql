-- Connect, the outside telephony service, registered as the web service client and proxy tool that
-- config/connect.properties names (connect.vendor.id, connect.program.id); ConnectUtils reads the
-- tool's guid as the Connect group of the synchronized users.
INSERT INTO ws_client (name, vendor_id, program_id, description, available_ind)
VALUES ('Connect', 'connect', 'notifications', 'Connect text and voice notifications', 'Y');
INSERT INTO proxy_tools (ws_client_pk1, active_ind, available_ind, our_guid)
SELECT pk1, 'Y', 'Y', 'connect-notifications' FROM ws_client WHERE vendor_id = 'connect' AND program_id = 'notifications';
