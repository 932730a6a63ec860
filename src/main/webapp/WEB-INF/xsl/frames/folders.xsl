<?xml version="1.0"?>
<!-- The folders of the provider's XML (FolderList/Folder: id, name, ...) as the folders page. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
<xsl:output method="html"/>
<xsl:template match="/">
<html>
<head><title>Folders</title></head>
<body>
<h1>Folders</h1>
<ul>
<xsl:for-each select="//FolderList/Folder">
<li id="folder{id}"><xsl:value-of select="name"/></li>
</xsl:for-each>
</ul>
</body>
</html>
</xsl:template>
</xsl:stylesheet>
