/* Funktionen, die der Server mit PrimeFaces.current().executeScript aufruft (Fragensammlung) */
var copyPasteKeys = 0;

/* Strg+C/X/V rufen Kopieren/Ausschneiden/Einfügen der Toolbar auf (nicht in Eingabefeldern) */
function bindCopyPasteKeys(on) { copyPasteKeys = on; }
document.addEventListener('keydown', function (e) {
    if (!copyPasteKeys || !(e.ctrlKey || e.metaKey) || /INPUT|TEXTAREA|SELECT/.test(e.target.tagName)) return;
    var f = {c: window.tbCopy, x: window.tbCut, v: window.tbPaste}[e.key];
    if (f) { e.preventDefault(); f(); }
});

function openDialog(name) { PF(name).show(); }
function openDialogWithHelp(name, help) { PF(name).show(); }

/* Hilfeseite zum Stichwort in einem eigenen Fenster */
function openHelpInBrowser(name) {
    window.open(PrimeFaces.settings.contextPath + '/hilfe.xhtml?key=' + encodeURIComponent(name), 'hilfe');
}

/* Nach dem Löschen einer Datei: der Angabetext kommt mit der Aktualisierung des Editors neu */
function delImageTag() { }
