<%@ page contentType="text/html; charset=UTF-8" isErrorPage="true" %><!DOCTYPE html>
<html><head><title>403 Access denied</title></head>
<body><h1>Access denied</h1><p>Error 403: <%= request.getAttribute("javax.servlet.error.request_uri") == null ? "" : org.apache.commons.lang.StringEscapeUtils.escapeHtml(String.valueOf(request.getAttribute("javax.servlet.error.request_uri"))) %></p></body></html>
