// PdfViewer's page: loadPdf, preview and goto are called by the component; pdfReady, scrolled and
// error call it back through window.PdfViewer.
pdfjsLib.GlobalWorkerOptions.workerSrc = 'pdf.worker.min.js';

var pdfDoc = null;
var renderRun = 0;
var pageInView = 0;

function report(e) {
  PdfViewer.error(String(e && e.message ? e.message : e));
}

function loadPdf(url) {
  pdfjsLib.getDocument(url).promise.then(function (doc) {
    pdfDoc = doc;
    PdfViewer.pdfReady(String(doc.numPages));
    preview('1-');
  }, report);
}

// "1", "2-5", "1,3-5" or the open-ended "1-": the page numbers, in order, within the document.
function pageList(range) {
  var pages = [];
  range.split(',').forEach(function (part) {
    var ends = part.split('-');
    var first = parseInt(ends[0], 10);
    var last = ends.length > 1 ? (ends[1].trim() === '' ? pdfDoc.numPages : parseInt(ends[1], 10)) : first;
    for (var p = Math.max(first, 1); p <= Math.min(last, pdfDoc.numPages); p++) {
      pages.push(p);
    }
  });
  return pages;
}

// Draws the pages one after another, each on its own canvas as wide as the window.
function preview(range) {
  if (!pdfDoc) return;
  var run = ++renderRun;
  var box = document.getElementById('pages');
  box.innerHTML = '';
  pageInView = 0;
  var chain = Promise.resolve();
  pageList(range).forEach(function (number) {
    chain = chain.then(function () {
      if (run !== renderRun) return;
      return pdfDoc.getPage(number).then(function (page) {
        var scale = window.innerWidth * (window.devicePixelRatio || 1) / page.getViewport({ scale: 1 }).width;
        var viewport = page.getViewport({ scale: scale });
        var canvas = document.createElement('canvas');
        canvas.id = 'page' + number;
        canvas.width = Math.floor(viewport.width);
        canvas.height = Math.floor(viewport.height);
        box.appendChild(canvas);
        return page.render({ canvasContext: canvas.getContext('2d'), viewport: viewport }).promise;
      });
    });
  });
  chain.then(onScroll, report);
}

function goto(page) {
  var canvas = document.getElementById('page' + page);
  if (canvas) canvas.scrollIntoView();
}

// Reports the first page whose lower edge is below the top of the window, when it changes.
function onScroll() {
  var canvases = document.getElementsByTagName('canvas');
  for (var i = 0; i < canvases.length; i++) {
    if (canvases[i].getBoundingClientRect().bottom > 0) {
      var number = parseInt(canvases[i].id.substring(4), 10);
      if (number !== pageInView) {
        pageInView = number;
        PdfViewer.scrolled(String(number));
      }
      return;
    }
  }
}

window.addEventListener('scroll', onScroll);
