[playlist]
NumberOfEntries=2
File1=https://radio.example/live.mp3
Title1=Live radio
File2=https://radio.example/backup.mp3
Title2=Backup
Version=2
